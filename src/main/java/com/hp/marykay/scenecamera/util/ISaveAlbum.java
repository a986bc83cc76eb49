package com.hp.marykay.scenecamera.util;

import com.hp.eos.android.event.LuaErrorException;

import java.util.Map;

/**
 * Functions of the scene camera page's Lua code, reached through LuaProxyBuilder.
 */
public interface ISaveAlbum {

    /**
     * Puts a saved picture into the album.
     * 
     * @param source the album source, "SceneCamera"
     * @param path the picture file
     * @param type the file type, "jpeg"
     * @param metaData scene, effect and source ("photo" or "camera") of the picture
     */
    void saveAlbum(String source, String path, String type, Map<String, String> metaData) throws LuaErrorException;

    void dec31Issue2() throws LuaErrorException;
}

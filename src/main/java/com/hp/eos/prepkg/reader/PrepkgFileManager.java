/*
 * Serves resource bytes for apps in a package file through one shared RandomAccessFile. The
 * constructor parses the app index, maps apps by name, and creates the skin reader last, leaving
 * the file pointer where the skin string pool starts. Each lookup picks the best skin for the
 * device, loads its file list once, caches it by app name, then seeks to the resource's offset.
 * writeApps extracts every non-fixed-path file of each app's chosen skin into a directory tree.
 */
package com.hp.eos.prepkg.reader;

import com.hp.eos.prepkg.reader.model.DeviceInfo;
import com.hp.eos.prepkg.reader.model.MobilityApp;
import com.hp.eos.prepkg.reader.model.MobilityAppFile;
import com.hp.eos.prepkg.reader.model.MobilityAppSkin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrepkgFileManager {


    private RandomAccessFile pkgAccessFile;
    private List<MobilityApp> apps;
    private DeviceInfo deviceInfo;
    /**
     * Keyed by app name; a repeated name keeps the later app.
     */
    private Map<String, MobilityApp> appIdMap;
    private BestSkinMatcher bestSkinMatcher;
    /**
     * Skins whose file lists are already loaded, keyed by app name; when no skin matches nothing
     * is cached, so the search repeats on later calls.
     */
    private HashMap<String, MobilityAppSkin> appIdSkinMap;
    private MobilityAppSkinReader mobilityAppSkinReader;

    public PrepkgFileManager(DeviceInfo deviceInfo, File pkgFile) throws IOException {
        this.deviceInfo = deviceInfo;
        pkgAccessFile = new RandomAccessFile(pkgFile, "r");
        apps = readApps(pkgAccessFile);
        appIdMap = new HashMap<String, MobilityApp>();
        initAppIdMap(appIdMap, apps);
        bestSkinMatcher = new BestSkinMatcher(this.deviceInfo);
        appIdSkinMap = new HashMap<String, MobilityAppSkin>();
        // Created last so nothing moves the file pointer between its magic check and its first
        // load, which reads the string pool in place.
        mobilityAppSkinReader = new MobilityAppSkinReader(pkgAccessFile);
    }

    private List<MobilityApp> readApps(RandomAccessFile file) throws IOException {
        return new MobilityAppReader().load(file);
    }

    private void initAppIdMap(Map<String, MobilityApp> appIdMap, List<MobilityApp> apps) {
        for (MobilityApp app : apps) {
            appIdMap.put(app.getAppName(), app);
        }
    }

    /**
     * Resolve pkg file resource.
     * 
     * @param appId application name
     * @param filePath file path
     * @return If the application and resource file can be found, returns the file
     *         data. Otherwise, returns null if the application or the resource file
     *         not exists.
     * @throws IOException
     *             when failed to read pkg file.
     */
    public byte[] resolve(String appId, String filePath) throws IOException {
        byte[] bytes = null;

        MobilityApp app = findAppById(appId);
		if (app != null) {
			// The first call for an app triggers the skin load, which itself seeks the shared
			// file, so the resource seek must come after it.
			MobilityAppSkin skin = getSkin(bestSkinMatcher, app, pkgAccessFile);
			MobilityAppFile file = skin == null ? null : skin.getFileByPath(filePath);
			if (file != null) {
				pkgAccessFile.seek(file.getOffset());
				bytes = new byte[file.getLength()];
				pkgAccessFile.read(bytes);
			}
		}

        return bytes;
    }

    private MobilityAppSkin getSkin(BestSkinMatcher bestSkinMatcher, MobilityApp app, RandomAccessFile skinIndexFile)
            throws IOException {
        MobilityAppSkin bestSkin = appIdSkinMap.get(app.getAppName());
        if (bestSkin == null) {
            // The best skin's file list is read once here; later calls reuse the cached skin with
            // its files.
            bestSkin = findBestMatchedSkin(app.getSkins());
            if (bestSkin == null) {
                return null;
            }
            readSkinData(bestSkin, mobilityAppSkinReader);
            appIdSkinMap.put(app.getAppName(), bestSkin);
        }
        return bestSkin;
    }

    private void readSkinData(MobilityAppSkin skin, MobilityAppSkinReader mobilityAppSkinReader) throws IOException {
        mobilityAppSkinReader.load(skin);
    }

    /**
     * Find the skin that is best fit the device's screen.
     * 
     * @param skins
     *            a collection of skins
     * @return selected skin or null if no skin is found.
     */
    private MobilityAppSkin findBestMatchedSkin(List<MobilityAppSkin> skins) {
        return bestSkinMatcher.match(skins);
    }

    /**
     * Find application by bundle id.
     * 
     * @param bundleId
     *            bundle id
     * @return the specified application or null if the specified application isn't
     *         found.
     */
    private MobilityApp findAppById(String bundleId) {
        return appIdMap.get(bundleId);
    }

    public void writeApps(File directory) throws IOException {
        for (MobilityApp app : apps) {
            MobilityAppSkin skin = getSkin(bestSkinMatcher, app, pkgAccessFile);
            if (skin == null) {
                continue;
            }
            for (MobilityAppFile file : skin.getFiles()) {
                if (!file.isInfixedPath()) {
                    // Fixed-path files are skipped; others go to directory/appName/path.
                    File target = new File(directory.getAbsolutePath() + "/" + app.getAppName() + "/" + file.getPath());
                    // Rejects entries whose path, after resolving segments such as .., lands
                    // outside the directory.
                    if (!isInsideDirectory(directory, target)) {
                        throw new IOException("Entry path is outside the target directory: " + app.getAppName() + "/" + file.getPath());
                    }
                    if (!target.getParentFile().exists()) {
                        target.getParentFile().mkdirs();
                    }

                    {
                        // Each file is read whole into memory before it is written.
                        pkgAccessFile.seek(file.getOffset());
                        byte[] bytes = new byte[file.getLength()];
                        pkgAccessFile.read(bytes);
                        
                        FileOutputStream fos = new FileOutputStream(target);
                        fos.write(bytes);
                        fos.flush();
                        fos.close();
                    }

                }
            }
        }
    }

    private static boolean isInsideDirectory(File directory, File target) throws IOException {
        String base = directory.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/out2 from passing as inside
        // /data/out.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return target.getCanonicalPath().startsWith(base);
    }

	public boolean isExists(String appId, String filePath) throws IOException {
		boolean found = false;

		MobilityApp app = findAppById(appId);
		if (app != null) {
			// Same lookup as resolve but without reading data; it still loads and caches the skin
			// on first use.
			MobilityAppSkin skin = getSkin(bestSkinMatcher, app, pkgAccessFile);
			MobilityAppFile file = skin == null ? null : skin.getFileByPath(filePath);
			if (file != null) {
				found = true;
			}
		}
		return found;
	}

}

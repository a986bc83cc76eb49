/*
 * A debug logging sink whose d() discards every message.
 */
package com.hp.eos.android.utils;

public class CLog{  

     public static void d(String TAG, String message){
     }
     
  
}

/*
 * File-size helpers: a human-readable size formatter, a recursive delete and a recursive
 * directory-size sum.
 */
package com.mf.loverunning.util;

import java.io.File;
import java.text.DecimalFormat;

public class StorageUtil {

	/**
	 * Picks the largest unit not above the value and keeps two decimals. For example, 1536 gives
	 * 1.50KB and 512 gives 512.00B, while exactly 0 returns 0B directly.
	 */
	public static String FormatFileSize(long fileS)
	{  
	    DecimalFormat df = new DecimalFormat("#.00"); 
	    String fileSizeString;
	    if(fileS == 0){
	        return "0B";
	    }
	    if(fileS < 1024){  
	        fileSizeString = df.format((double) fileS) + "B";  
	    }else if(fileS < 1048576){  
	        fileSizeString = df.format((double) fileS / 1024) + "KB";  
	    }else if(fileS < 1073741824){  
	        fileSizeString = df.format((double) fileS / 1048576) + "MB";  
	    }else{  
	        fileSizeString = df.format((double) fileS / 1073741824) + "GB";  
	    }  
	    return fileSizeString;  
	}

	public static void DeleteRecursive(File fileOrDirectory)
	{
	    // Children are deleted first because a directory must be empty before File.delete can
	    // remove it.
	    if (fileOrDirectory.isDirectory()){

	        for (File child : fileOrDirectory.listFiles()) {
	            DeleteRecursive(child);
	        }
	    }
	    fileOrDirectory.delete();
	}

		/**
		 * Sums file lengths through all subdirectories; a missing path gives 0.
		 */
		public static long dirSize(File dir) {

	    if (dir.exists()) {
	        long result = 0;
	        File[] fileList = dir.listFiles();
	        for(int i = 0; i < fileList.length; i++) {
	            // Recursive call if it's a directory
	            if(fileList[i].isDirectory()) {
	                result += dirSize(fileList [i]);
	            } else {
	                // Sum the file size in bytes
	                result += fileList[i].length();
	            }
	        }
	        return result; // return the file size
	    }
	    return 0;
	}
}

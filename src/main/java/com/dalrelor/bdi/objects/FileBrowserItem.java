/*
 * Immutable entry for a file-browser list. It holds a name, description, date, path and directory
 * flag, and loads a folder or file icon from resources when it is built. Two comparators put
 * directories before files. Among items of the same kind, one sorts by name ignoring case and the
 * other by the file's last-modified time, which is read from disk at each comparison. The natural
 * ordering delegates to the name comparator.
 */
package com.dalrelor.bdi.objects;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dalrelor.bdi.R;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

public class FileBrowserItem implements Comparable<FileBrowserItem> {
	private final String name;
	private final String description;
	private final Date date;
	private final String path;
	private final boolean isDirectory;
	/**
	 * Resolved once in the constructor from isFolder, so an item never changes its icon later.
	 */
	private final Drawable image;
	
	/**
	 * Used only for mixed pairs. Same-kind pairs return whatever compareToIgnoreCase or
	 * Long.compare gives, which can be any negative or positive number, not just these constants.
	 */
	static final int COMPARABLE_BEFORE = -1;
	static final int COMPARABLE_EQUAL = 0;
	static final int COMPARABLE_AFTER = 1;
		
	/**
	 * isFolder is a boxed Boolean that is unboxed on assignment, so passing null throws
	 * NullPointerException.
	 */
	public FileBrowserItem(Context context, String name, String description, Date date, String path, Boolean isFolder)
	{
		this.name = name;
		this.description = description;
		this.date = date;
		this.path = path;
		this.isDirectory = isFolder;
		
		if (isFolder)
			image = context.getResources().getDrawable(R.drawable.ic_folder);
		else
			image = context.getResources().getDrawable(R.drawable.ic_file);
	}	

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Date getDate() {
		return date;
	}

	public String getPath() {
		return path;
	}

	public Boolean isDirectory() {
		return isDirectory;
	}

	public Drawable getImage() {
		return image;
	}
	
	@Override
	public int compareTo(FileBrowserItem another) {
		// A fresh comparator is created on every call, because the comparator holds no state.
		return new FileBrowserItem.comparableTypeNameAscending().compare(this, another);
	}
	
	
	public static class comparableTypeNameAscending implements Comparator<FileBrowserItem> {
	    public int compare(FileBrowserItem file1, FileBrowserItem file2) {
	    	
	    	if (file1 == null) {
	    		throw new IllegalArgumentException("lhs must not be null");
	    	}
	    	
	    	if (file2 == null) {
	    		throw new IllegalArgumentException("rhs must not be null");
	    	}
	    	
	    	// True when both items have the same directory flag, whether both are directories or
	    	// both are files.
	    	if ((file1.isDirectory && file2.isDirectory) || (!file1.isDirectory && !file2.isDirectory)) {
	    		return file1.getName().compareToIgnoreCase(file2.getName());
	    	} else {
	    		// For example, a directory compared with a file gives -1, and a file compared with
	    		// a directory falls through to 1.
	    		if (file1.isDirectory && !file2.isDirectory) {
	    			return COMPARABLE_BEFORE;
	    		}

	    		return COMPARABLE_AFTER;
	    	}
	    }
	}
	
	public static class comparableTypeDateAscending implements Comparator<FileBrowserItem> {
	    public int compare(FileBrowserItem file1, FileBrowserItem file2) {
	    	
	    	if (file1 == null) {
	    		throw new IllegalArgumentException("lhs must not be null");
	    	}
	    	
	    	if (file2 == null) {
	    		throw new IllegalArgumentException("rhs must not be null");
	    	}
	    	
	    	if ((file1.isDirectory && file2.isDirectory) || (!file1.isDirectory && !file2.isDirectory)) {
	    		// Uses the path on disk, not the date field. File.lastModified returns 0 for a
	    		// missing file, so such entries sort before existing ones of the same kind.
	    		long timeStampFile1 = new File(file1.getPath()).lastModified();
	    		long timeStampFile2 = new File(file2.getPath()).lastModified();
	    		return Long.compare(timeStampFile1, timeStampFile2);
	    	} else {
	    		if (file1.isDirectory && !file2.isDirectory) {
	    			return COMPARABLE_BEFORE;
	    		}

	    		return COMPARABLE_AFTER;
	    	}
	    }
	}
}

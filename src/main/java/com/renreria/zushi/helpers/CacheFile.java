/*
 * Tracks and clears a user's on-disk cache under two roots: the app's external files directory and
 * its internal files directory. Folder paths are rebuilt on each call from the app name and user
 * id, and deletes walk them recursively. A static byte counter shared by every caller is either
 * recounted from disk or adjusted by callers as files are added. Settings read through UserDao
 * decide whether caching is on and whether the counter is over the limit. Instances only pair a
 * path with a size.
 */
package com.renreria.zushi.helpers;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.dao.UserDao;

import java.io.File;
import java.util.ArrayList;

public class CacheFile
{
    /**
     * Running total in bytes. Because it is static, every caller shares it:
     * updateCachedFileSize(String) overwrites it and updateCachedFileSize(long) adjusts it.
     */
    private static long cachedFileSize = 0;
    private String filePath;
    private long fileSize;

    /**
     * The int size is widened to long on assignment.
     */
    public CacheFile(String filePath, int fileSize)
    {
        this.filePath = filePath;
        this.fileSize = fileSize;
    }

    /**
     * Returns one candidate per root, <root>/<APP_NAME>/InkSpace/<userId>/Cache, whether or not it
     * exists. A failure for one root is logged and that root is skipped, so the list may hold
     * fewer than two entries.
     */
    private static ArrayList<File> getPossibleCacheFolders(String userId)
    {
        ArrayList<File> cacheFolders = new ArrayList<>();

        try
        {
            // Fills APP_NAME the first time a path is built, so later calls reuse it.
            if(Utilities.APP_NAME.length() == 0)
            {
                Utilities.APP_NAME = Utilities.getApplicationName();
            }

            ArrayList<File> folders = new ArrayList<>();
            folders.add(CloudInkSpace.getCloudInkSpaceContext().getExternalFilesDir(null));
            folders.add(CloudInkSpace.getCloudInkSpaceContext().getFilesDir());

            for(File folder : folders)
            {
                try
                {
                    File cacheFolder = new File(folder + File.separator + Utilities.APP_NAME + File.separator + "InkSpace" + File.separator + userId + File.separator + "Cache");
                    cacheFolders.add(cacheFolder);
                }
                catch(Exception ex)
                {
                    InkLog.printStackTrace(ex);
                }
            }
        }
        catch (Exception ex)
        {
            InkLog.printStackTrace(ex);
        }

        return cacheFolders;
    }

    /**
     * Uses the same roots as the cache lookup but stops at the user's folder, so deleting it also
     * covers the Cache subfolder and anything else stored for that user.
     */
    private static ArrayList<File> getPossibleUserFolders(String userId)
    {
        ArrayList<File> userFolders = new ArrayList<>();
        try
        {
            if(Utilities.APP_NAME.length() == 0)
            {
                Utilities.APP_NAME = Utilities.getApplicationName();
            }

            ArrayList<File> folders = new ArrayList<>();
            folders.add(CloudInkSpace.getCloudInkSpaceContext().getExternalFilesDir(null));
            folders.add(CloudInkSpace.getCloudInkSpaceContext().getFilesDir());

            for(File folder : folders)
            {
                try
                {
                    File userFolder = new File(folder + File.separator + Utilities.APP_NAME + File.separator + "InkSpace" + File.separator + userId);
                    userFolders.add(userFolder);
                }
                catch(Exception ex)
                {
                    InkLog.printStackTrace(ex);
                }
            }
        }
        catch (Exception ex)
        {
            InkLog.printStackTrace(ex);
        }
        return userFolders;
    }

    public static void clearCache(String userId)
    {
        ArrayList<File> cacheFolders = getPossibleCacheFolders(userId);

        for(File folder : cacheFolders)
        {
            deleteFolder(folder);
        }

        // Recounts from disk after deleting, so the counter reflects whatever remains rather than
        // a stale total.
        updateCachedFileSize(userId);
    }

    public static void clearUserArea(String userId)
    {
        ArrayList<File> userFolders = getPossibleUserFolders(userId);

        for(File folder : userFolders)
        {
            deleteFolder(folder);
        }

        // Deleting the user folder removes its Cache folder too, and the recount brings the
        // counter down to match.
        updateCachedFileSize(userId);
    }

    /**
     * Accepts both files and folders. A null list is ignored, and paths that no longer exist are
     * skipped.
     */
    public static void deleteFiles(ArrayList<String> filePaths)
    {
        if(filePaths == null)
        {
            return;
        }

        for (String filePath : filePaths)
        {
            File item = new File(filePath);
            if(!item.exists())
            {
                continue;
            }

            if(item.isDirectory())
            {
                // A path to a folder on the system to remove
                deleteFolder(item);
            }
            else if(item.isFile())
            {
                // A path to a file on the system to remove
                Utilities.deleteFile(filePath);
            }
        }
    }

    /**
     * Works depth-first, emptying each subfolder before deleting it, because File.delete fails on
     * a non-empty directory. The results of delete are not checked, so a file that cannot be
     * removed is left in place without any report.
     */
    private static void deleteFolder(File folder)
    {
        if (folder.exists())
        {
            File[] files = folder.listFiles();
            // listFiles returns null when the path cannot be listed as a folder; returning here
            // also skips deleting the folder itself.
            if (files == null)
            {
                return;
            }

            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    deleteFolder(files[i]);
                }
                else
                {
                    files[i].delete();
                }
            }
        }

        // Also runs when the folder did not exist, in which case delete simply returns false.
        folder.delete();
    }

    /**
     * Counts only files directly inside the folder, not those in subfolders, and only names
     * starting with 'e' or 'd'. For example, files e1 (2000 bytes), d2 (500) and x3 (100) give
     * 2500.
     */
    private static long folderSize(File directory)
    {
        long length = 0;

        if(directory.isDirectory())
        {
            for (File file : directory.listFiles())
            {
                if(file.isFile())
                {
                    boolean isDocumentFile = file.getName().startsWith("e") || file.getName().startsWith("d");
                    if(isDocumentFile)
                    {
                        length += file.length();
                    }
                }
            }
        }

        return length;
    }

    public static int getCachedFileSize()
    {
        // Converts bytes to whole megabytes and truncates: 5,767,168 bytes is 5.5 MB and returns
        // 5.
        return (int) (cachedFileSize / 1024 / 1024);
    }

    public String getFilePath()
    {
        return filePath;
    }

    public long getFileSize()
    {
        return fileSize;
    }

    /**
     * Returns true when the stored cache status is 1, and also returns true if the lookup throws.
     */
    public static boolean isCachingEnabled()
    {
        try
        {
            int cacheStatus = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getCacheStatus();
            return cacheStatus == 1;
        }
        catch (Exception ex)
        {
            InkLog.printStackTrace(ex);
        }
        return true;
    }

    /**
     * Compares the counter as it stands against the stored limit, so refresh it first if the disk
     * may have changed. Returns false if the limit lookup throws.
     */
    public static boolean isCacheLimitExceeded()
    {
        try
        {
            int cacheLimit = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getCacheLimit();
            return cachedFileSize > cacheLimit;
        }
        catch (Exception ex)
        {
            InkLog.printStackTrace(ex);
        }
        return false;
    }

    public static void updateCachedFileSize(String userId)
    {
        try
        {
            // Reset before summing so a rescan replaces the old total; if a folder throws
            // mid-loop, the counter keeps the partial sum reached so far.
            cachedFileSize = 0;
            ArrayList<File> cacheFolders = getPossibleCacheFolders(userId);

            for(File folder : cacheFolders)
            {
                cachedFileSize += folderSize(folder);
            }
        }
        catch (Exception ex)
        {
            InkLog.printStackTrace(ex);
        }
    }

    /**
     * Adds a delta without touching the disk; a negative value lowers the total. Returns the new
     * total in bytes.
     */
    public static long updateCachedFileSize(long addedSize)
    {
        cachedFileSize += addedSize;
        return cachedFileSize;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public void setFileSize(long fileSize)
    {
        this.fileSize = fileSize;
    }
}

package com.dradavex.newsflash;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps track of files in the app-external storage without a database.
 * 
 * Every access is appended to a journal file as FILENAME,HASH,DATECODE.
 * Files that have not been accessed within `fileTTL` days are removed
 * when the journal is parsed.
 */
@SuppressLint("DefaultLocale")
public class LocalFileManager {

    /**
     * Tag passed to NewsFlash.log; the first argument of each call is a NewsFlash.LOGLEVEL_* level.
     */
    private static final String LOG_TAG = "LocalFileManager"; 
    private String baseDir;
    private int dateCodeToday;
    /**
     * Keyed by content hash; value is the date code of the most recent recorded access.
     */
    private ConcurrentHashMap<String, Integer> fileAccessTimes;
    // If file access times are within the last `fileTTL` days, we retain them.
    private static final int fileTTL = 7;
    /**
     * Keyed by content hash; value is a file name relative to baseDir. The journal is rewritten
     * from this map, so a hash removed here is dropped from the journal.
     */
    private ConcurrentHashMap<String, String> hashToFilename;
    private String dataFilePath;
    private static final String datafileName = "LocalFileManager.db-journal";
    
    /*
     * This class is a singleton, Instance() must be called 
     * statically to retrieve the one instance.
     */
    private static LocalFileManager instance;
    /**
     * Static so that all appends from writeTimeCode and the full rewrite in parseDataFile go
     * through one lock.
     */
    private static ReentrantLock dataFile_lock = new ReentrantLock();
    private static ReadWriteLock instance_lock = new ReentrantReadWriteLock();

    /**
     * Get the standard instance of this singleton. This creates a new instance
     * if it has not yet been initialized.
     * @return the singleton instance
     */
    public static LocalFileManager Instance() {

        // A read lock cannot be upgraded to the write lock in ReentrantReadWriteLock, so it is
        // released first and instance is checked again once the write lock is held.
        instance_lock.readLock().lock();
        if(instance != null) {
            instance_lock.readLock().unlock();
            return instance;
        } else {
            instance_lock.readLock().unlock();
            instance_lock.writeLock().lock();
            // Another thread may have created the instance between the read unlock and the write
            // lock.
            if (instance != null) {
                instance_lock.writeLock().unlock();
                return instance;
            }
            else {
                NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "LocalFileManager - creating new instance");
                // The constructor parses the journal and deletes expired files, so the first call
                // does disk I/O while holding the write lock.
                instance = new LocalFileManager();
                instance_lock.writeLock().unlock();
                return instance;
            }
        }
    }

    /**
     * Deletes all files in a directory.
     * @param f
     */
    private void deleteDirectory(File f) {

        // Deletes only direct children; a non-empty subdirectory is not removed, because
        // File.delete returns false for it.
        if(f.exists() && f.isDirectory()) {  
            try {
                String[] fileList = f.list();
                for (String path : fileList)  {  
                    File file = new File(f, path);  
                    file.delete(); 
                }
            } catch (Exception e ) {
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Error deleting directory: " + f.getName() + ": " + e.getMessage());
            }
        }  
        return;
    }

    /**
     * Deletes a flat file.
     * @param fileObj
     */
    private void deleteFile(File fileObj) { 
        try {
            // Only regular files are deleted; directories and missing paths are left untouched.
            if(fileObj.isFile() && fileObj.exists()) {
                fileObj.delete();
            }
        } catch (Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Error deleting file " + fileObj.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Checks for the existence of a directory on the local storage.
     * @param f
     * @return true if directory at path `f` exists
     */
    private static boolean directoryExists(File f) {

        return (f.exists() && f.isDirectory());
    }

    /**
     * Checks for the existence of a directory on the local storage.
     * @param filePath The path of a directory on the local storage to check for.
     */
    private static boolean directoryExists(String filePath) {

        File f = new File(filePath);
        return (f.exists() && f.isDirectory());
    }

    /**
     * Checks for the existence of a file on the local storage.
     * @param f
     * @return true if file at path `f` exists
     */
    private static boolean fileExists(File f) {

        return (f.exists() && f.isFile());
    }

    /**
     * Computes the MD5 hash from a file's data.
     * @param f
     * @return hash as a string, or an empty string on error
     */
    public static String getFileHash(File f)
    {
        String result = "";
        try {
            // The whole file is read into memory. Its length is cast to int.
            byte[] dataBa = new byte[(int)f.length()]; 
            BufferedInputStream fileStream = new BufferedInputStream(new FileInputStream(f)); 
            fileStream.read(dataBa, 0, dataBa.length);  
            fileStream.close();

            result = getFileHash(dataBa);
        } catch(Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Error reading file data for hash : " + e.getMessage());
        }
        return result;
    }

    /**
     * Computes the MD5 hash from a byte array.
     * @param data The byte array to hash.
     * @return hash as a string, or an empty string on error
     */

    public static String getFileHash (byte[] data)
    {
        String result = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            byte[] digest = m.digest(data);
            StringBuilder sb = new StringBuilder();

            for(int i = 0; i<digest.length; ++i) {
                // Masking with 0xFF turns the signed byte into 0..255. The zero padding below
                // gives two chars per byte, so an MD5 result is always 32 lowercase hex chars.
                String hx = Integer.toHexString(0xFF & digest[i]);

                if(hx.length() == 1) {
                    sb.append('0');
                }
                sb.append(hx);
            }
            result = sb.toString();
        } catch(Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Error getting data hash : " + e.getMessage());
        }
        return result;
    }

    /**
     * Indicates whether this instance seems to have a mapping to the file on the filesystem.
     * @param fileHash MD5 hash indicating the unique identity of the file.
     * @param touch Set this to true if retrieving this file should cause it to be touched.
     * @return Whether a mapping exists to retrieve the file.
     */
    private boolean hasFile(String fileHash, boolean touch) {

        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "hasFile: " + fileHash);

        // Looks only at the in-memory map; whether the file is still on disk is not checked here.
        if(!hashToFilename.containsKey(fileHash)) {
            NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "hasFile:  " + fileHash + " false");
            return false;
        }

        if(touch) {
            writeTimeCode(hashToFilename.get(fileHash), fileHash);
        }
        return true;
    }

    /**
     * Reads in and parses the contents of the local file access file.
     */
    private void parseDataFile() {

        // Held for the whole parse; the early return below and the end of the method both release
        // it.
        dataFile_lock.lock();
        NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "parseDataFile");
        File dataFile = new File(dataFilePath);
        boolean newly_created = false;
        try {
            // With no journal there are two cases: no directory at all (first launch), or a
            // directory whose files are not recorded.
            if (!fileExists(dataFile)) {
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Datafile not found - is this first launch?");
                File DataDir = new File(baseDir);
                // check whether a directory exists, and if it doesn't, create it.
                if( !directoryExists(DataDir)) {
                    // create a new directory
                    DataDir.mkdirs();
                    // and then create a new dataFile
                    dataFile.createNewFile();
                    // and then create a new file dates map
                    fileAccessTimes = new ConcurrentHashMap<String, Integer>();
                    // then get out of here
                    dataFile_lock.unlock();
                    // A brand new directory has nothing to expire or rewrite, so the expiry pass
                    // is skipped.
                    return;
                }
                else {
                    // A directory already exists without a data file - record the existing files
                    // with staggered date codes so they expire over the next few days
                    NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Data dir found - scheduling deletion of old files");
                    File f = null;
                    String[] fileList = DataDir.list();
                    fileAccessTimes = new ConcurrentHashMap<String, Integer>(fileList.length);
                    for(int i = 0; i< fileList.length; i++) {
                        try {
                            f = new File(DataDir, fileList[i]);
                            // Skips entries that are neither regular files nor writable; the next
                            // check also skips directories.
                            if ( (!f.isFile()) && (!f.canWrite()) ) {
                                continue;
                            }
                            if (f.isDirectory()) {
                                continue;
                            }

                            // record this in our storage
                            String hash = getFileHash(f);
                            // do a bit of staggered record keeping
                            int fake_dateCode = this.dateCodeToday - Math.round( ((float)i / fileList.length) * fileTTL );
                            fileAccessTimes.put(hash, fake_dateCode);
                            hashToFilename.put(hash, f.getName());

                        } catch (Exception e) {
                            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Error processing: " + 
                                    (f!=null? f.getName() : DataDir.getName())
                                    + ": " + e.getMessage());
                        }
                    }
                    // the data file is created when the normalized file is written out
                    newly_created = true;
                }
            }
        } catch (Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Error creating new NewsFlash directory - "
                    + "Newsflash directory will be purged " + e.getMessage());
            // deleteOnExit only schedules removal for when the VM exits.
            File NewsflashDataDir = new File(baseDir);
            NewsflashDataDir.deleteOnExit();
        }
        int dateCode;
        String fileHash;
        String filename;
        int linesRead = 0;

        if(!newly_created) {
            BufferedReader dataFileReader = null;
            try {
                NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Read in File Accesses");
                if (fileAccessTimes == null) {
                    fileAccessTimes = new ConcurrentHashMap<String, Integer>();
                }

                // Read in the existing usage into local data store
                dataFileReader = new BufferedReader(new FileReader(dataFilePath));
                String line = dataFileReader.readLine();
                while (line != null) {
                    NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "lineread = " + line);
                    String[] splited = null;
                    linesRead++;

                    // Each line is FILENAME,HASH,DATECODE. A line with fewer than three fields, or
                    // a non-numeric date code, throws and ends in the catch below.
                    splited = line.split(",");
                    filename = splited[0];
                    fileHash = splited[1];
                    dateCode = Integer.valueOf(splited[2]);

                    if(fileAccessTimes.containsKey(fileHash)) {
                        if(fileAccessTimes.get(fileHash) < dateCode) {
                            // update our map
                            fileAccessTimes.put(fileHash, dateCode);
                        }
                    } else {
                        // record the entry from this line
                        fileAccessTimes.put(fileHash, dateCode);
                        hashToFilename.put(fileHash, filename);
                    }
                    line = dataFileReader.readLine();
                }
                dataFileReader.close();
                NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "Lines read = " + linesRead);
            } catch (FileNotFoundException e) {
                // first time called, no file to read - not an error
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Error data file not found: " + e.getMessage());
                // Makes the rewrite below create the journal file.
                newly_created = true;
            } catch (Exception e) {
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Error reading in File Accesses - "
                        + "LinesRead=" + linesRead + " : " + e.getMessage());
                try { dataFileReader.close(); } catch (Exception closeError) {}
                // reset the file. If we can't reliably read from it within
                // some threshold of error, we should create a new one.
                File f = new File(dataFilePath);
                // Entries parsed before the bad line stay in the maps and are written back by the
                // rewrite below.
                if(f.exists()) {
                    f.delete();
                }
            }
        }

        // Now we have our latest access/ usage data, so we should expire files
        // Finally, we write out our updated list of usage data
        try {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Removing old files");
            // ConcurrentHashMap iterators are weakly consistent, so removing from hashToFilename
            // inside this loop does not throw.
            Iterator<Map.Entry<String, Integer>> it = fileAccessTimes.entrySet().iterator();
            File f = null;
            while(it.hasNext()) {
                Map.Entry<String, Integer> pairs = it.next();
                filename = hashToFilename.get(pairs.getKey());
                // baseDir ends with '/', so plain concatenation forms the path.
                f = new File((baseDir + filename));

                // Expires when strictly more than fileTTL date-code units old. With today 45335,
                // an entry at 45327 (8 old) is deleted and one at 45328 (7 old) is kept.
                if( (dateCodeToday - pairs.getValue()) > fileTTL) {
                    hashToFilename.remove(pairs.getKey());
                    deleteFile(f);
                }
                else if(!fileExists(f)) {
                    // it's not out of date and it doesn't exist, remove it from our store
                    hashToFilename.remove(pairs.getKey());
                }
            }
        } catch (Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Error removing old files: " + e.getMessage());
        }

        try {
            NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Write out normalized file");
            // And then rewrite it to normalize the evidence file entries.
            if(newly_created) {
                File f = new File(dataFilePath);
                f.createNewFile();
            }
            // Overwrites the journal (append=false), leaving one line per hash still in
            // hashToFilename and dropping the duplicate lines left by appends.
            FileWriter fw = new FileWriter(dataFilePath, false);
            Iterator<Map.Entry<String, String>> it = hashToFilename.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String, String> pairs = it.next();
                // Same FILENAME,HASH,DATECODE layout that parseDataFile reads and writeTimeCode
                // appends.
                String lineToWrite = String.format("%s,%s,%d\n", pairs.getValue(), pairs.getKey(), fileAccessTimes.get(pairs.getKey()));
                fw.write(lineToWrite);
            }
            fw.close();

        } catch (Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Error normalizing access file: " + e.getMessage());
        }
        dataFile_lock.unlock();
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Done parsing DataFile");
    }

    /**
     * Reads image data from LFM base dir.
     * @param filename The (base) filename (e.g. ImageName_<MD5>.jpg) of the file
     * @param hash The provided hash, should be the hash of imageData, returned in string form
     * @return The file data, as a ByteArray. On error, a 0-length array is returned
     */
    private byte[] readImageFromStorage(String filename, String hash) {

        byte[] imageData = null;
        try {
            NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "ReadImageFromStorage: " + filename);

            // Resolve the full path
            File imageFile = new File(baseDir + filename);
            // The access is recorded before the data is read and before the hash is checked, so a
            // file that fails the check is still touched.
            if ( imageFile.exists() && imageFile.isFile() && imageFile.canRead() ) {
                // Okay - it's a good file - return it
                writeTimeCode(filename, hash);
                // read in the file
                imageData = new byte[(int)imageFile.length()];
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(imageFile));
                bis.read(imageData, 0, imageData.length);
                bis.close();
                // Content is checked against the caller's hash; a mismatch returns an empty array
                // and leaves the file and its mapping in place.
                if (!getFileHash(imageData).equals(hash)) {
                    NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Attention: " + filename + "does not match provided hash");
                    return new byte[0];
                }
            } else {
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Error reading file - " + filename);
                return new byte[0];
            }
        } catch (Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "readImageFromStorage exception: " + e.getMessage());
            return new byte[0];
        }
        return imageData;
    }

    /**
     * Writes `imageData` to LFM base dir and adds this to our internal data store.
     * @param filename The (base) filename (e.g. ImageName.jpg) of the file to write
     * @param hash An MD5 hash of imageData
     * @param imageData The actual image data.
     */
    private void writeImageToStorage(String filename, String hash, byte[] imageData) {

        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "writeImageToStorage: " + filename);
        try {
            // The -1 limit keeps trailing empty parts. Only the first two dot-separated parts are
            // used: "ImageName.jpg" with a hash starting "0123abcd" becomes
            // "ImageName__0123abcd.jpg". A name with no dot, or a hash shorter than 8 chars,
            // throws and is only logged.
            String[] splitName = filename.split("\\.", -1);
            String toWrite =  String.format("%s__%s.%s", splitName[0], hash.substring(0,8), splitName[1]);
            File imageFile;
            // write the data to the file
            imageFile = new File(baseDir + toWrite);
            FileOutputStream fos = new FileOutputStream(imageFile);
            fos.write(imageData);
            fos.close();
            // The mapping is added only after the bytes are written and the stream is closed.
            hashToFilename.put(hash, toWrite);
            NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Wrote " + imageData.length + " bytes into " + imageFile.getPath());
        } catch (Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Error writing image to file: " + filename + " -> " + e.getMessage());
        }
        // Write the date into our evidence file, under the stored name when the write succeeded.

        writeTimeCode(hashToFilename.containsKey(hash) ? hashToFilename.get(hash) : filename, hash);
    }

    /**
     * Get the current date code, and write that into our logfile if it's more
     * recent than a previously recorded date code.
     * @param filename The local filename of the file to operate on
     * @param fileHash The hash of this file's contents. Not filename sensitive (e.g. safe for collisions)
     */
    private void writeTimeCode(String filename, String fileHash) {

        // The map is updated before the lock is taken; only the journal append is serialized.
        if(!fileAccessTimes.containsKey(fileHash) || fileAccessTimes.get(fileHash) < dateCodeToday) {
            fileAccessTimes.put(fileHash, dateCodeToday);
            dataFile_lock.lock();

            NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "writeTimecode: " + hashToFilename.get(fileHash));
            try {
                // Now update the log file
                FileWriter dataFileWriter = new FileWriter(dataFilePath, true);
                // Log format is FILENAME,HASH,DATECODE
                String toWrite =  String.format("%s,%s,%d\n", filename, fileHash, dateCodeToday);
                dataFileWriter.write(toWrite);
                dataFileWriter.close();
            } catch (Exception e) {
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Error writing time code to file: " + e.getMessage());
            }
            dataFile_lock.unlock();
        }
    }

    /**
     * Adds this instance of an image to our local storage, usage stats, etc.
     * @param filename The unique (to this instance of this file) filename. Not necessarily the 'original' name
     * @param hash The unique hash identifying this file's contents.
     * @param fileData The data stored in the file
     */
    public void addFile(String filename, String hash, byte[] fileData) {

        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "addFile: " + filename + " " + hash);
        // touch=true: a known hash only gets its access date refreshed; the data is not written
        // again.
        if(!hasFile(hash, true)) {
            writeImageToStorage(filename, hash, fileData);
        }
    }

    /**
     * Convenience method - hashes the imageData and uses that as an ID
     * @param fileName The unique (to this instance of this) filename. Not necessarily the 'original' name
     * @param fileData The data stored in the file as a ByteArray
     */
    public void addFile(String fileName, byte[] fileData) {
        // The hash is derived from the data, so identical contents under different names share one
        // entry.
        String hash = getFileHash(fileData);
        addFile(fileName, hash, fileData);
    }

    /**
     * Fetches an image from local storage (if available), managing evidence file usage as it does so.
     * @param hash The hash of an image, which we can safely use to find the file associated with it
     * @return The byte[] data of the file associated with the provided file and hash. Returns a 0-length array on error.
     */
    public byte[] getFileData(String hash) {

        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "getFileData: " + hash);
        // This overload touches the entry, so a lookup counts as an access.
        if(!hasFile(hash)) {
            return new byte[0];
        }

        return readImageFromStorage(hashToFilename.get(hash), hash);
    }

    /**
     * Returns (if it exists) the local path to the file associated with this hash. If none exists, an empty string (not null) is returned.
     * @param hash The hash of a file we have in storage
     * @return The local path to the file referred to by fileHash - an empty string if no such file exists in local storage
     */
    public String getFilePath(String hash) {

        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "getFilePath: " + hash);
        if(!hasFile(hash, true)) {
            // The given value may itself be a stored filename
            return (!hashToFilename.containsValue(hash) ? "" : baseDir + hash);
        }
        return baseDir + hashToFilename.get(hash);
    }

    /**
     * Wrapper for hasFile(hash, true) - indicating whether a given image hash has a file associated with it
     * @param hash The hash identifying this file's contents
     * @return Whether an image with contents matching hash exists
     */
    public boolean hasFile(String hash) {

        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "hasFile: " + hash);
        return hasFile(hash, true);
    }

    /**
     * Private constructor
     */
    private LocalFileManager() {

        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "LocalFileManager Init");
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        // date code is just a literal combination of year, month and day.
        dateCodeToday = date.getYear()*365 + date.getMonth()*30 + date.getDate() ;
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "DateCodeToday: " + dateCodeToday);

        hashToFilename = new ConcurrentHashMap<String, String>();
        // Requires NewsFlash to already hold an activity. The File returned by getExternalFilesDir
        // is turned into a string by the concatenation; the trailing '/' is relied on by every
        // path built from baseDir.
        baseDir = NewsFlash.getInstance().getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/NewsFlash/";

        dataFilePath = baseDir + datafileName;
        // Must run after baseDir, dataFilePath, dateCodeToday and hashToFilename are set; it reads
        // all of them.
        parseDataFile();
    }
}

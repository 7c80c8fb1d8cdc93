/*
 * Runs one client-side update of a product's files: it compares the local manifest's release with
 * the server's current release, downloads what is new or changed into temporary storage, then
 * applies it to the update directory and records the new version. execute drives the phases in a
 * fixed order (findChanges, findDownloadSize, downloadFiles, applyChanges) while holding the
 * storage lock, checks a shared cancel flag between them, and reports each step to an
 * UpdateProgressListener. findChanges fills the entry sets and the downloads map that the later
 * phases read, so the phases must run in that order. When duplicate search is on, files with the
 * same checksum and length are downloaded once and copied.
 */
package com.fenvetix.updater.client;

import com.fenvetix.updater.client.app.UpdateSettings;
import com.fenvetix.updater.client.manifest.Manifest;
import com.fenvetix.updates.UpdateFileFactory;
import com.fenvetix.updates.data.FilePath;
import com.fenvetix.updates.data.Release;
import com.fenvetix.updates.data.UpdateFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Object which controls all of the phases of download.  This object will be
 * executed where ever the action takes place.  Instead the main function will
 * be used to submit actions to an Executor (so it can be done on a background
 * thread)
 * 
 *
 */
public class UpdateProcess
{
    private static final Log log = LogFactory.getLog(UpdateProcess.class);
    /**
     * Chunk size in bytes for cancellableCopy; the cancel flag is checked once per chunk of this
     * size.
     */
    private int COPY_BUFFER_SIZE = 4096;
    private File updateDirectory;
    private boolean deleteOldFiles;
    private boolean searchForDuplicateFiles;
    private String url;
    private String product;
    /**
     * Groups entries by the UpdateFile to fetch; the first entry in each list is downloaded and
     * the rest are copied from it. Rebuilt by each findChanges.
     */
    private KeyGroupedMap<UpdateFile, UpdateItemEntry> downloads;
    /**
     * Maps MD5 plus length to the first UpdateFile seen with them; created and read only when
     * duplicate search is on.
     */
    private Map<ChecksumKey, UpdateFile> checksumMap;
    private UpdateProgressListener listener = new EmptyListener();
    /**
     * Bytes per download key, from the HEAD requests in findDownloadSize; downloadFiles reads it,
     * so that phase must come first.
     */
    private Map<UpdateFile, Long> downloadSize;
    private long totalDownloadSize;
    /**
     * Bytes of whole files finished so far; currentFileProgress adds it to the progress within the
     * current file.
     */
    private long completedDownloadSize;
    private TemporaryStorage storage;
    private RemoteCommunication comm;
    /**
     * Entries found by findChanges: new ones have no old path, deleted ones have no new path,
     * changed ones have both.
     */
    private Set<UpdateItemEntry> newFiles;
    private Set<UpdateItemEntry> changedFiles;
    private Set<UpdateItemEntry> deletedFiles;
    /**
     * Paths whose files in storage already match the new release, so downloadFiles skips fetching
     * them.
     */
    private Set<String> preDownloadedFiles;

    /**
     * Set by cancel and never cleared, so a cancelled process stays cancelled; read and written
     * only under cancelLock.
     */
    private boolean cancel;
    private Object cancelLock = new Object();
    private boolean errorReported;
    /**
     * Release fetched from the server by findChanges; updateVersion records it as the installed
     * version.
     */
    private Release newRelease;
    /**
     * Manifest left in storage by an earlier run, read before the new one is written over it.
     */
    private Release existingRelease;

    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Create a new update process for the given product.
     * 
     * @param product
     * @param url
     */
    public UpdateProcess(String product, String url)
    {
        // Storage is not built here; getStorage creates it lazily from product and update
        // directory.
        this.url = url;
        setProduct(product);
    }

    /**
     * Create a new update process with the given storage.
     * 
     * @param storage
     * @param url
     */
    public UpdateProcess(TemporaryStorage storage, String url)
    {
        // product stays null here until setProduct is called; getCommunication and getStorage pass
        // whatever getProduct holds.
        this.storage = storage;

        this.url = url;
    }

    /**
     * Retrive the executor service (this can be used to queue up work that
     * should be completed off of the GUI thread).
     *
     * @return executor service
     */
    public ExecutorService getExecutor()
    {
        return executor;
    }

    /**
     * Runs execute on the executor, then queues doneWatcher on the Swing event thread. execute
     * catches every Throwable, so doneWatcher runs after success, cancel or error alike;
     * isErrorReported and isCancelled tell them apart.
     */
    public void executeInBackground(final Runnable doneWatcher)
    {
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                UpdateProcess.this.execute();

                if (doneWatcher != null)
                {
                    SwingUtilities.invokeLater(doneWatcher);
                }
            }
        };

        executor.execute(runnable);
    }

    /**
     * Returns defaultValue when the storage lock is held elsewhere or the server can't be reached;
     * the lock is released as soon as the release is fetched. Otherwise it looks up the installed
     * VersionInfo for the release's product: no entry means an update is needed, and a matching
     * path and version string means none.
     */
    public boolean updateCheck(boolean defaultValue)
    {
        if (!getStorage().obtainLock(false)) return defaultValue;

        Release r = null;

        try
        {
            r = getCommunication().getCurrentRelease();
        }
        catch (UpdateException e)
        {
            log.warn("Unable to check for updates to " + product, e);
            return defaultValue;
        }
        finally
        {
            getStorage().releaseLock();
        }

        Map<String, VersionInfo> currentVersion = VersionInfo.getCurrentVersionInfo();

        VersionInfo info = currentVersion.get(r.getPath().getProduct().getProductName());

        if (info == null)
        {
            return true;
        }

        if (info.getPath().equals(r.getPath().getPathName())
            && info.getVersion().equals(r.getVersion().toString()))
        {
            return false;
        }

        return true;
    }

    public RemoteCommunication getCommunication()
    {
        // Created on first use from the current url, product and storage; later setUrl or
        // setProduct calls don't change an instance already made.
        if (comm == null)
        {
            comm = new RemoteCommunication(url, getProduct(), getStorage());
        }

        return comm;
    }

    private UpdateItemEntry createUpdateFileEntry(FilePath oldFile, FilePath newFile)
    {
        // The disk location joins the update directory and the entry path with '/' turned into the
        // platform separator; a path that resolves outside that directory, for example by climbing
        // out with '..', is refused with an exception.
        UpdateItemEntry entry = new UpdateItemEntry(oldFile, newFile);

        File location = new File(updateDirectory + File.separator
                + entry.getPath().replace('/', File.separatorChar));

        if (!isInsideDirectory(new File(String.valueOf(updateDirectory)), location))
        {
            throw new IllegalArgumentException("File path is outside of the update directory: "
                + entry.getPath());
        }

        entry.setDiskLocation(location);

        return entry;
    }

    /**
     * Compares canonical paths, so '..' and links are resolved first. The separator is added to
     * the base before the prefix test so that, with base /opt/app, /opt/app2/x is rejected while
     * /opt/app/x passes. An I/O error counts as outside.
     */
    private static boolean isInsideDirectory(File base, File file)
    {
        try
        {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath
                : basePath + File.separator;

            return filePath.equals(basePath) || filePath.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Builds the new, changed and deleted sets by comparing the two releases keyed by relative
     * path plus file name, then fills downloads and marks files already in storage. Returns true
     * when there is something to download, or when deletion is on and files were dropped.
     */
    public synchronized boolean findChanges() throws UpdateException
    {
        log.debug("Starting to check for new files.");

        listener.newStep("Checking for New Files", false, -1, 1, 0, 1);

        Manifest localManifest = new Manifest(getUpdateDirectory());

        Release oldRelease = localManifest.getUpdatedManifest();
        newRelease = getCommunication().getCurrentRelease();
        // Read before writeManifest replaces it, so checkForExistingDownloads can tell whether
        // storage holds a download of this same release.
        existingRelease = getStorage().readManifest();

        getStorage().writeManifest(newRelease);

        Map<String, FilePath> oldPathFiles = createPathMap(oldRelease);
        Map<String, FilePath> newPathFiles = createPathMap(newRelease);

        newFiles = new HashSet<UpdateItemEntry>();
        changedFiles = new HashSet<UpdateItemEntry>();
        deletedFiles = new HashSet<UpdateItemEntry>();

        Set<String> possibleNewFiles = new HashSet<String>(newPathFiles.keySet());

        // Search for all the current files.  Any change will be
        // noted.  Also, track any files that have been deleted.
        for (Entry<String, FilePath> entry : oldPathFiles.entrySet())
        {
            FilePath newFile = newPathFiles.get(entry.getKey());

            if (newFile == null)
            {
                deletedFiles.add(createUpdateFileEntry(entry.getValue(), null));
            }
            else if (!newFile.equals(entry.getValue()))
            {
                boolean changed = false;

                // When both sides carry a manifest file, the comparison uses it and the signature
                // files; otherwise the whole UpdateFile is compared.
                if (newFile.getFile().getManifestFile() != null
                    && entry.getValue().getFile().getManifestFile() != null)
                {
                    if (!newFile.getFile().getManifestFile()
                        .equals(entry.getValue().getFile().getManifestFile()))
                    {
                        changed = true;
                    }
                    else
                    {
                        // Signature files are skipped only when the new file has certificate
                        // version 0 and the old one version 1; every other pairing compares the SF
                        // and DSA files.
                        boolean checkSFFiles = true;

                        // Verify that the certificate is the same
                        switch (newFile.getFile().getCertVersion())
                        {
                            case 0:
                                switch (entry.getValue().getFile().getCertVersion())
                                {
                                    case 1:
                                        checkSFFiles = false;
                                        break;
                                }

                                break;
                        }

                        if (checkSFFiles)
                        {
                            if (!ComparisionUtils.equals(newFile.getFile().getSfFile(),
                                    entry.getValue().getFile().getSfFile())
                                || !ComparisionUtils.equals(newFile.getFile().getDsaFile(),
                                        entry.getValue().getFile().getDsaFile()))
                            {
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    changed = !newFile.getFile().equals(entry.getValue().getFile());
                }

                if (changed)
                {
                    changedFiles.add(createUpdateFileEntry(entry.getValue(), newFile));

                    if (log.isTraceEnabled())
                    {
                        log.trace(entry.getKey() + ":  Existing: " + entry.getValue()
                            + "; Updated: " + newFile);
                    }
                }
            }

            // Whatever is left in possibleNewFiles after this loop exists only in the new release.
            possibleNewFiles.remove(entry.getKey());
        }

        // Find all the new files.
        Collection<String> forcedFiles = UpdateSettings.getForcedFiles();

        for (String path : possibleNewFiles)
        {
            // The forced list is matched with a leading slash, so a key such as lib/a.jar is
            // looked up as /lib/a.jar.
            String forcedName = path;

            // Ensure that the forcedName has a leading slash
            if (forcedName.charAt(0) != '/')
            {
                forcedName = '/' + forcedName;
            }

            FilePath filePath = newPathFiles.get(path);

            // Optional files are added only when the forced list names them; required files always
            // are.
            if (filePath.isOptional())
            {
                if (!forcedFiles.contains(forcedName)) continue;
            }

            newFiles.add(createUpdateFileEntry(null, filePath));
        }

        if (isSearchForDuplicateFiles())
        {
            // A fresh map per run, so duplicates are only matched within this release.
            checksumMap = new HashMap<ChecksumKey, UpdateFile>();
        }

        downloads = KeyGroupedMap.createHashMap();

        if (log.isDebugEnabled())
        {
            log.debug("New Files: " + newFiles);
            log.debug("Changed Files: " + changedFiles);
            log.debug("Deleted Files: " + deletedFiles);
        }

        // New files go in before changed ones, so with duplicate search a new file becomes the key
        // that a matching changed file is copied from.
        addToDownloadSet(newFiles);
        addToDownloadSet(changedFiles);

        // Check to see if the download was aborted in the middle, and that
        // the same update is being applied.  If so, this is easy :)
        checkForExistingDownloads(newPathFiles);

        return (!downloads.isEmpty()) || (isDeleteOldFiles() && !deletedFiles.isEmpty());
    }

    /**
     * Find the size of the download.
     * 
     * @throws UpdateException
     */
    public synchronized void findDownloadSize() throws UpdateException
    {
        // One HEAD request per download key, not per path, so copies of duplicates add nothing to
        // the total. Returns early on cancel, leaving the totals partial; execute checks the flag
        // before going on.
        listener.newStep("Calculating Download Size", false, 0, downloads.size(), 0, 1);

        downloadSize = new HashMap<UpdateFile, Long>();
        totalDownloadSize = 0;

        int filesDone = 0;

        for (Entry<UpdateFile, ArrayList<UpdateItemEntry>> entry : downloads.entrySet())
        {
            if (isCancelled()) return;

            listener.downloadProgress(filesDone++, 0);
            long length = getCommunication().doDownloadHead(entry.getValue().get(0));
            totalDownloadSize += length;
            downloadSize.put(entry.getKey(), length);
        }
    }

    /**
     * Needs findChanges and findDownloadSize first, since it reads preDownloadedFiles and
     * downloadSize. Each group's first entry is fetched unless already in storage, the others are
     * copied from it, and overall progress moves on by that group's size.
     */
    public synchronized void downloadFiles() throws UpdateException
    {
        completedDownloadSize = 0;

        for (Entry<UpdateFile, ArrayList<UpdateItemEntry>> entry : downloads.entrySet())
        {
            if (isCancelled()) return;

            UpdateFile file = entry.getKey();
            long size = downloadSize.get(file);

            ArrayList<UpdateItemEntry> paths = entry.getValue();
            UpdateItemEntry mainFile = entry.getValue().get(0);

            listener.newStep("Downloading " + file.getFileName(), true, 0, size,
                completedDownloadSize, totalDownloadSize);

            // Check to make sure we haven't already downloaded this file
            if (!preDownloadedFiles.contains(mainFile.getPath()))
            {
                getCommunication().doDownload(mainFile, this);
            }

            // The copies come from the temporary storage. A failed copy ends the update with an
            // error.
            for (int i = 1; i < paths.size(); i++)
            {
                if (isCancelled()) return;

                try
                {
                    // Copies are made inside storage from the main file's path, so they need no
                    // network.
                    getStorage().copy(mainFile.getPath(), paths.get(i).getPath());
                }
                catch (IOException ex)
                {
                    throw new UpdateException("Error copying duplicated downloads.", ex);
                }
            }

            // Reports the file as complete even when it was skipped as already downloaded.
            currentFileProgress(size);

            completedDownloadSize += size;
        }
    }

    public synchronized void applyChanges() throws UpdateException
    {
        // Step counting for this phase uses the number of new plus changed files.
        long totalNewFiles = newFiles.size() + changedFiles.size();

        listener.newStep("Applying Update", false, -1, totalNewFiles, 1, 1);

        try
        {
            // Storage applies its downloaded contents to the update directory before any deletion,
            // so an apply failure leaves old files in place.
            getStorage().apply(updateDirectory);
        }
        catch (IOException ex)
        {
            throw new UpdateException(ex);
        }

        if (isDeleteOldFiles())
        {
            listener.newStep("Deleting Old Files", false, -1, 1, 1, 1);

            for (UpdateItemEntry path : deletedFiles)
            {
                File file = path.getDiskLocation();

                String fileName = file.getName();

                // These two names are kept even when the new release drops them; the match ignores
                // case. The result of delete is not checked.
                if (fileName.equalsIgnoreCase(".update_version") ||
                    fileName.equalsIgnoreCase("MedProperties.txt"))
                {
                    continue;
                }

                if (file.exists())
                {
                    file.delete();
                }
            }
        }

        updateVersion();
    }

    private void updateVersion()
    {
        // Versions are saved only when a base directory is configured; the new release's entry
        // replaces any earlier one for its product.
        if (UpdateSettings.getBaseDir() != null)
        {
            Map<String, VersionInfo> versions = VersionInfo.getCurrentVersionInfo();

            VersionInfo info = new VersionInfo(newRelease);
            versions.put(info.getProduct(), info);

            VersionInfo.saveVersions(versions.values());
        }
    }

    /**
     * Runs every phase under the storage lock, taken without waiting. Cancel is checked between
     * phases and reported as a step; any Throwable, including the lock being held, is logged and
     * passed to the listener as an error, and the lock is released in the finally block.
     */
    public synchronized void execute()
    {
        try
        {
            // Get the lock for the storage container.
            if (!getStorage().obtainLock(false))
                throw new UpdateException("Another instance of the updater is currently running.");

            // With no changes the recorded version is still updated to the fetched release.
            if (!findChanges())
            {
                // No files to actually update.  Just update the version and move on.
                updateVersion();
                listener.newStep("No Updates Avaliable", false, 1, 1, 1, 1);
                getStorage().clean();
                return;
            }

            if (isCancelled())
            {
                reportCancelled();
                return;
            }

            findDownloadSize();

            if (isCancelled())
            {
                reportCancelled();
                return;
            }

            downloadFiles();

            if (isCancelled())
            {
                reportCancelled();
                return;
            }

            applyChanges();

            // Storage is cleaned only after a successful apply; a cancel or failure leaves
            // downloads for checkForExistingDownloads on the next run.
            getStorage().clean();

            // An Updater product on Mac OS X gets a different final message asking for a re-run.
            if (UpdateSettings.getProduct().startsWith("Updater")
                && System.getProperty("os.name").startsWith("Mac OS X"))
            {
                listener.newStep(
                    "<html>A new version of the Updater has been applied.<br>Please re-run the updater to get the latest Accuro update.",
                    false, 1, 1, 1, 1);
            }
            else
            {
                listener.newStep("Finished Downloading Update", false, 1, 1, 1, 1);
            }
        }
        catch (Throwable e)
        {
            errorReported = true;
            log.error("Update Error Reported", e);
            listener.error(e.getMessage());
        }
        finally
        {
            getStorage().releaseLock();
        }
    }

    /**
     * progress is the bytes done in the current file; the second value adds the files already
     * finished, so 500 bytes into a file after 2000 done reports (500, 2500).
     */
    public void currentFileProgress(long progress)
    {
        listener.downloadProgress(progress, progress + completedDownloadSize);
    }

    /**
     * With duplicate search, files with the same MD5 and length share the first file's key and
     * land in one group; without it, grouping follows UpdateFile equality alone.
     */
    private void addToDownloadSet(Collection<UpdateItemEntry> files)
    {
        for (UpdateItemEntry path : files)
        {
            UpdateFile file = path.getNewFile().getFile();

            if (isSearchForDuplicateFiles())
            {
                ChecksumKey key = new ChecksumKey(file.getMd5Sum(), file.getFileLength());

                UpdateFile existingFile = checksumMap.get(key);

                if (existingFile != null)
                {
                    file = existingFile;
                }
                else
                {
                    checksumMap.put(key, file);
                }
            }

            downloads.putValue(file, path);
        }
    }

    /**
     * Keys are relative path, a slash and file name, so lib and a.jar give lib/a.jar; a later path
     * with the same key replaces the earlier one.
     */
    private Map<String, FilePath> createPathMap(Release release)
    {
        Map<String, FilePath> map = new HashMap<String, FilePath>();

        for (FilePath path : release.getFiles())
        {
            map.put(path.getRelativePath() + "/" + path.getFile().getFileName(), path);
        }

        return map;
    }

    public File getUpdateDirectory()
    {
        return updateDirectory;
    }

    public void setUpdateDirectory(File updateDirectory)
    {
        this.updateDirectory = updateDirectory;
    }

    public boolean isDeleteOldFiles()
    {
        return deleteOldFiles;
    }

    public void setDeleteOldFiles(boolean deleteOldFiles)
    {
        this.deleteOldFiles = deleteOldFiles;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getProduct()
    {
        return product;
    }

    public void setProduct(String product)
    {
        this.product = product;
    }

    /**
     * Keeps stored downloads only when storage's manifest matches the new release by toString;
     * each stored file is then rebuilt as an UpdateFile and kept if equal to the new release's
     * file at the same path, otherwise deleted. A different or missing manifest clears all stored
     * downloads.
     */
    private void checkForExistingDownloads(Map<String, FilePath> newPathFiles)
    {
        preDownloadedFiles = new HashSet<String>();

        try
        {
            if (existingRelease != null)
            {
                if (existingRelease.toString().equals(newRelease.toString()))
                {
                    // Now check each downloaded file against the new release
                    Map<String, File> files = getStorage().getCurrentDownloadFiles();

                    for (Entry<String, File> entry : files.entrySet())
                    {
                        String path = entry.getKey();
                        File file = entry.getValue();

                        // Create the update file from the download and compare it.
                        UpdateFile existingFile = UpdateFileFactory.produceFile(file);
                        UpdateFile updateFile = newPathFiles.containsKey(path) ? newPathFiles.get(path).getFile() : null;

                        if (updateFile != null && existingFile.equals(updateFile))
                        {
                            preDownloadedFiles.add(path);
                        }
                        else
                        {
                            file.delete();
                        }
                    }
                }
                else
                {
                    getStorage().cleanDownloadedFiles();
                }
            }
            else
            {
                getStorage().cleanDownloadedFiles();
            }
        }
        catch (Exception e)
        {
            // Fall back to treating no files as already downloaded
            log.error("Unable to check for existing downloads.", e);
            // On any error nothing counts as downloaded, so every file is fetched again.
            preDownloadedFiles.clear();
        }
    }

    /**
     * Key for duplicate search: two keys are equal when their lengths and every MD5 byte match.
     */
    private class ChecksumKey
    {
        private byte[] md5;
        private long length;
        private int hash;

        public ChecksumKey(byte[] md5, long length)
        {
            this.md5 = md5;
            this.length = length;
        }

        /**
         * Mixes each MD5 byte with a factor of 31, adds the length's hash and caches the result; 0
         * marks the cache as empty, so a hash that works out to 0 is recomputed on each call.
         */
        public int hashCode()
        {
            int h = hash;

            if (h == 0)
            {
                for (int i = 0; i < md5.length; i++)
                {
                    h = 31 * h + md5[i];
                }

                h += Long.hashCode(length);

                hash = h;
            }

            return hash;
        }

        public boolean equals(Object other)
        {
            if (other == this) return true;

            if (other instanceof ChecksumKey)
            {
                ChecksumKey key = (ChecksumKey) other;

                if (key.length != length) return false;

                if (key.md5.length != md5.length) return false;

                for (int i = 0; i < md5.length; i++)
                {
                    if (key.md5[i] != md5[i]) return false;
                }

                return true;
            }

            return false;
        }
    }

    public boolean isSearchForDuplicateFiles()
    {
        return searchForDuplicateFiles;
    }

    public void setSearchForDuplicateFiles(boolean searchForDuplicateFiles)
    {
        this.searchForDuplicateFiles = searchForDuplicateFiles;
    }

    public UpdateProgressListener getListener()
    {
        return listener;
    }

    public void setListener(UpdateProgressListener listener)
    {
        this.listener = listener;
    }

    /**
     * Only sets the flag; running phases see it at their next check, between phases, files, copies
     * or read chunks.
     */
    public void cancel()
    {
        synchronized (cancelLock)
        {
            cancel = true;
        }

    }

    public boolean isCancelled()
    {
        boolean cancel;

        synchronized (cancelLock)
        {
            cancel = this.cancel;
        }

        return cancel;
    }

    private void reportCancelled()
    {
        listener.newStep("Update Cancelled", false, 0, 1, 0, 1);
    }

    /**
     * Copies until end of input or cancel. The flag is read after each read, so a chunk read just
     * as cancel is set is not written. Streams are left open for the caller.
     */
    public void cancellableCopy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];

        int count;

        while (((count = in.read(buffer)) != -1) && !isCancelled())
        {
            out.write(buffer, 0, count);
        }
    }

    public boolean isErrorReported()
    {
        return errorReported;
    }

    /**
     * Get the current storage implementation for this update process.
     *
     * @return the storage implementation
     */
    public synchronized TemporaryStorage getStorage()
    {
        // Created on first use from product and update directory, so both must be set before then
        // unless storage was supplied.
        if (storage == null)
        {
            storage = new TemporaryStorage(product, updateDirectory);
        }

        return storage;
    }

    public void setStorage(TemporaryStorage storage)
    {
        this.storage = storage;
    }

    public Release getNewRelease()
    {
        return newRelease;
    }

    /**
     * Default listener that ignores every call, so the process can run with no display attached.
     */
    private static class EmptyListener implements UpdateProgressListener
    {
        public void newStep(String stepName, boolean fileDownload, long currentStepProgress,
            long stepSize, long totalProgress, long totalSize)
        {
        }

        public void downloadProgress(long currentStepProgress, long totalProgress)
        {
        }

        public void error(String message)
        {
        }
    }
}

/*
 * Starts a second JVM that runs UpdateMain from copies of the current classpath placed in
 * temporary storage. launch first calls copyLibraries, which sets the classpath field. It then
 * builds the argument list from UpdateSettings and runs it with the base directory as the working
 * directory. Options meant for a later stage are wrapped as -pass P<option> pairs. Two background
 * threads copy the child's stderr and stdout to this process.
 */
package com.fenvetix.updater.client.app;

import com.fenvetix.updater.client.TemporaryStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.LogFactory;

public class SecondaryLauncher {
    
    private String javaExecutable;
    private TemporaryStorage storage;
    private String classpath;

    public SecondaryLauncher(TemporaryStorage storage) throws IOException {
        this.storage = storage;
        // The child runs with the same Java installation as the current process.
        javaExecutable = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }
    
    private void copyLibraries() throws IOException {
        // Pattern.quote makes the platform path separator split the string literally.
        String[] libraries = System.getProperty("java.class.path").split(Pattern.quote(File.pathSeparator));
        StringBuffer newLibraries = new StringBuffer();
        File mainLibraryFileParent = null;
        for(String library: libraries) {
            File libraryFile = new File(library);
            // After the loop this holds the parent of the last classpath entry, even when that
            // entry does not exist.
            mainLibraryFileParent = libraryFile.getParentFile();
            //Only process items that exist.
            if(!libraryFile.exists()) continue;
            
            File destFile = storage.findDownloadPath("updater", libraryFile.getName());
            destFile.getParentFile().mkdirs();
            if(libraryFile.isFile()) {
                storage.copy(libraryFile, destFile);
            } else {
                FileUtils.copyDirectory(libraryFile, destFile);
            }

            // A separator is added only between entries: a.jar and b.jar give
            // "<dest>/a.jar:<dest>/b.jar" on Unix.
            if(newLibraries.length() != 0) {
                newLibraries.append(File.pathSeparatorChar);
            }
            newLibraries.append(destFile.getAbsolutePath());
        }
        // On Mac OS X, everything next to the last entry is also copied, but none of it is added
        // to the classpath.
        if(System.getProperty("os.name").startsWith("Mac OS X") && mainLibraryFileParent != null) {
            for(File file: mainLibraryFileParent.listFiles()) {
                File destFile = storage.findDownloadPath("updater", file.getName());
                if(file.isFile()) {
                    storage.copy(file, destFile);
                } else {
                    FileUtils.copyDirectory(file, destFile);
                }
            }
        }
        classpath = newLibraries.toString();
    }
    
    /**
     * The libraries are copied again on every call before the command is built, because the
     * command needs the fresh classpath.
     */
    public void launch(File applyDir) throws IOException {
        Runtime rt = Runtime.getRuntime();
        ArrayList<String> commands = new ArrayList<String>();
        ArrayList<String> passCommands = new ArrayList<String>();
        commands.add(javaExecutable);
        
        copyLibraries();

        commands.add("-classpath");
        commands.add(classpath);

        commands.add(UpdateMain.class.getName());
        // The arguments start as: java -classpath <copies> UpdateMain -waitdone -basedir <dir>.
        commands.add("-waitdone");
        
        commands.add("-basedir");
        commands.add(UpdateSettings.getBaseDir().getAbsolutePath());
        
	if(applyDir != null) {
		commands.add("-applydir");
		commands.add(applyDir.getAbsolutePath());
	}
        
        commands.add("-product");
        commands.add(UpdateSettings.getProduct());
        
        commands.add("-url");
        commands.add(UpdateSettings.getUrl());
        
        commands.add("-hideinfo");
        // The child's own -close is left out on Mac OS X. A -close that comes from UpdateSettings
        // is still passed through.
        if(!System.getProperty("os.name").startsWith("Mac OS X")) {
            commands.add("-close");
        }
        
        // These options go to passCommands, so they reach the child only in wrapped form.
        for(String forcedFile: UpdateSettings.getForcedFiles()) {
            passCommands.add("-force");
            passCommands.add(forcedFile);
        }
        
        if(UpdateSettings.getFinishLaunchProgram() != null) {
            passCommands.add("-finishlaunch");
            passCommands.add(UpdateSettings.getFinishLaunchProgram());
        }
        if(UpdateSettings.getFinishLaunchService() != null) {
            passCommands.add("-finishservice");
            passCommands.add(UpdateSettings.getFinishLaunchService());
        }
        if(UpdateSettings.isCloseWhenDone()) {
            passCommands.add("-close");
        }
        if(UpdateSettings.getRegistration() != null) {
            commands.add("-registration");
            commands.add(UpdateSettings.getRegistration());
        }
        if(UpdateSettings.isHidden()) {
            commands.add("-hide");
        }
        if(UpdateSettings.isSync()) {
            passCommands.add("-sync");
        }
        if(UpdateSettings.isRegistrationPropertyFile()) {
            commands.add("-regfile");
        }
        if(UpdateSettings.getAccuroWebUrl() != null) {
            commands.add("-regurl");
            commands.add(UpdateSettings.getAccuroWebUrl());
        }
        if(UpdateSettings.getCustomWorkingDirectory() != null) {
            commands.add("-workingdir");
            commands.add(UpdateSettings.getCustomWorkingDirectory());
        }
        
        // Each pass value becomes two arguments: "-force","x.dll" turns into
        // "-pass","P-force","-pass","Px.dll".
        for(String cmd: passCommands) {
            commands.add("-pass");
            commands.add("P" + cmd);
        }
        
        
        // The whole command line, with every argument value, is logged at error level.
        LogFactory.getLog(getClass()).error(commands.toString());
        
        String[] cmdsArrays = new String[commands.size()];
        cmdsArrays = commands.toArray(cmdsArrays);
        
        // A null environment means the child inherits this process's environment. launch returns
        // without waiting for the child to finish.
        final Process p = rt.exec(cmdsArrays, null, UpdateSettings.getBaseDir());
        
        // Both output streams are drained so the child does not block when a pipe buffer fills.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    IOUtils.copy(p.getErrorStream(), System.err);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        };
        t.start();
        
        t = new Thread() {
            @Override
            public void run() {
               try {
                    IOUtils.copy(p.getInputStream(), System.out);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        };
        t.start();
    }
    
    
}

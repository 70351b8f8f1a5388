/*
 * Installs a packed tool synchronously, although the work runs in a job. install checks the source
 * on the caller's thread, then schedules a job that picks runScript, unzip or untar by the file
 * name's ending. It joins that job and turns a failed result into an exception. Both archive
 * readers pass every entry to extract, which writes it under the destination and carries over the
 * owner's run bit. Every failure, before or during the job, goes through fail, so it is logged and
 * reaches the caller as an IllegalArgumentException naming the tool.
 */
package com.st.stm32cube.ide.mcu.externaltools.internal.core;

import static com.st.stm32cube.ide.mcu.externaltools.internal.registry.MCUExternalToolsConstants.*;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.externaltools.IMCUExternalToolInstaller;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.externaltools.internal.MCUExternalToolsMessages;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * The plug-in's own installer: it extracts a .tar.bz2 or .zip archive into the destination folder,
 * or runs a .sh installer with the tool's arguments, in a job of the family JOB_FAMILY, and returns
 * when that job has finished.
 */
public class MCUExternalToolsInstaller implements IMCUExternalToolInstaller {

	@Override
	public void install(final File sourceLocation, final File destinationLocation, String tool, String[] args)
			throws IllegalArgumentException {
		// A missing source is refused before any job is scheduled, so nothing is created under the
		// destination; InstallTest checks that its target folder stays absent.
		if (!sourceLocation.exists()) {
			throw fail(tool, "no such file or folder: " + sourceLocation, null); //$NON-NLS-1$
		}
		final String type = sourceLocation.getName();
		// Folders and files with any other ending are refused here as well, so the job's final
		// else can only meet the tar.bz2 ending.
		if (!sourceLocation.isFile() || !(type.endsWith(ARCHIVE_TYPE_TAR_BZ2) || type.endsWith(ARCHIVE_TYPE_ZIP)
				|| type.endsWith(SCRIPT_TYPE))) {
			throw fail(tool, "not a " + ARCHIVE_TYPE_TAR_BZ2 + ", " + ARCHIVE_TYPE_ZIP + " or " + SCRIPT_TYPE //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ " file: " + sourceLocation, null); //$NON-NLS-1$
		}

		Job job = new Job(NLS.bind(MCUExternalToolsMessages.installingTool, tool)) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					if (type.endsWith(SCRIPT_TYPE)) {
						runScript(sourceLocation, destinationLocation, args);
					} else if (type.endsWith(ARCHIVE_TYPE_ZIP)) {
						unzip(sourceLocation, destinationLocation);
					} else {
						untar(sourceLocation, destinationLocation);
					}
					return Status.OK_STATUS;
				} catch (IOException | InterruptedException e) {
					// Only I/O failures and interruption become an error status; e.toString keeps
					// the exception's class in the message that fail later reports.
					return new Status(IStatus.ERROR, MCUExternalToolsPlugin.getUniqueIdentifier(), e.toString(), e);
				}
			}

			@Override
			public boolean belongsTo(Object family) {
				// Family membership lets job listeners and joins pick out installation jobs;
				// InstallTest's listener checks it through belongsTo.
				return JOB_FAMILY.equals(family);
			}
		};
		job.schedule();
		try {
			// join blocks until the job has run, so install returns only after extraction or the
			// script has ended, and getResult then holds the job's status.
			job.join();
		} catch (InterruptedException e) {
			// join's InterruptedException clears the interrupt flag, and this line sets it again
			// so the caller can still see the interruption.
			Thread.currentThread().interrupt();
			throw fail(tool, e.toString(), e);
		}
		IStatus result = job.getResult();
		if (!result.isOK()) {
			throw fail(tool, result.getMessage(), result.getException());
		}
	}

	/**
	 * Returns the exception instead of throwing it, so call sites read throw fail(...) and the
	 * compiler sees the branch end; one bound message serves both the log entry and the exception.
	 */
	private static IllegalArgumentException fail(String tool, String reason, Throwable cause) {
		String message = NLS.bind(MCUExternalToolsMessages.logError, tool, reason);
		MCULoggerPlugin.logErrorMessage(MCUExternalToolsPlugin.getUniqueIdentifier(), message);
		return new IllegalArgumentException(message, cause);
	}

	private static void runScript(File script, File destination, String[] args)
			throws IOException, InterruptedException {
		// The script runs through sh, so it needs no run bit of its own.
		List<String> command = new ArrayList<>(List.of("sh", script.getAbsolutePath())); //$NON-NLS-1$
		if (args != null) {
			for (String arg : args) {
				// Each match of VAR_INTERNAL_DIR, read as a regular expression, becomes the
				// destination's absolute path; quoteReplacement keeps a backslash or dollar sign
				// in that path literal.
				command.add(arg.replaceAll(VAR_INTERNAL_DIR, Matcher.quoteReplacement(destination.getAbsolutePath())));
			}
		}
		// inheritIO sends the script's output to this process's console; waitFor blocks the job's
		// thread until the script ends, and a non-zero code fails the installation.
		int exit = new ProcessBuilder(command).inheritIO().start().waitFor();
		if (exit != 0) {
			throw new IOException(script.getName() + " exited with " + exit); //$NON-NLS-1$
		}
	}

	private static void untar(File archive, File destination) throws IOException {
		try (TarArchiveInputStream in = new TarArchiveInputStream(
				new BZip2CompressorInputStream(new BufferedInputStream(new FileInputStream(archive))))) {
			// The destination is created only after the archive stream has been opened.
			destination.mkdirs();
			for (TarArchiveEntry entry; (entry = in.getNextTarEntry()) != null;) {
				extract(in, destination, entry.getName(), entry.isDirectory(), entry.getMode());
			}
		}
	}

	private static void unzip(File archive, File destination) throws IOException {
		try (ZipFile zip = new ZipFile(archive)) {
			destination.mkdirs();
			for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
				try (InputStream in = zip.getInputStream(entry)) {
					// getUnixMode gives 0 for entries written without Unix attributes, and extract
					// then sets no run bit.
					extract(in, destination, entry.getName(), entry.isDirectory(), entry.getUnixMode());
				}
			}
		}
	}

	/** Writes one entry; a file whose mode has the owner's run bit stays runnable. */
	private static void extract(InputStream in, File destination, String name, boolean directory, int mode)
			throws IOException {
		File target = new File(destination, name);
		if (directory) {
			target.mkdirs();
			return;
		}
		// Parent folders are made for each file, because an archive need not list a file's folders
		// before the file, or at all.
		target.getParentFile().mkdirs();
		Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Worked example: mode 0755 has the owner bit 0100 and 0011 set, so the file becomes
		// runnable for everyone; 0700 gives (0700 & 0011) == 0, so only for the owner; 0644 lacks
		// 0100 and is left as written.
		if ((mode & 0100) != 0) {
			target.setExecutable(true, (mode & 0011) == 0);
		}
	}
}

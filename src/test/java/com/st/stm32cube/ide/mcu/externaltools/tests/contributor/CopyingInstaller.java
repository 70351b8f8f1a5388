/*
 * Copies the packed file, under its own name, into the destination folder, which it creates first.
 * An I/O failure is rethrown as an IllegalArgumentException.
 */
package com.st.stm32cube.ide.mcu.externaltools.tests.contributor;

import com.st.stm32cube.ide.mcu.externaltools.IMCUExternalToolInstaller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A contributed installer: it copies the packed file into the destination folder. */
public class CopyingInstaller implements IMCUExternalToolInstaller {

	@Override
	public void install(File sourceLocation, File destinationLocation, String tool, String[] args) {
		try {
			Files.createDirectories(destinationLocation.toPath());
			// Files.copy without options fails when that file already exists, so a second install
			// of the same file ends in an IllegalArgumentException.
			Files.copy(sourceLocation.toPath(), destinationLocation.toPath().resolve(sourceLocation.getName()));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}

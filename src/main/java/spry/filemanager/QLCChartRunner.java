package spry.filemanager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import spry.input.DataFile;
import spry.output.DatabaseConnectionManager;
import spry.stdf.converter.ChartRunner;
import spry.util.NewOptionsManager;
import spry.util.RemoteProcessRunner;

public class QLCChartRunner  {
	public static void main(String[] args) {
		if (!StdfFileManager.verifyLicense()) {
			System.exit(2);
		}
		try {
			NewOptionsManager.getInstance().createOption(
		    		"Include Goal Cpk in TestStatsTable When Set", 
		    		false, 
		    		"Charts");
			ChartRunner.processCommandLine(args,  -247);
			DatabaseConnectionManager.getInstance().close();
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(4);
		}
	}
	
	/**
	 * A convenience method for invoking the main method of this class, which runs reports
	 * in a separate process. The input file paths are passed through a temporary file.
	 * 
	 * @param dataFiles the files to report on
	 * @param report the report to run
	 * @return the result of the remote process run, false if the input list could not be written
	 */
	public static boolean makeInSubProcess(List<DataFile> dataFiles, String report) throws IOException, InterruptedException {
		List<String> commandLine = new ArrayList<String>();
		commandLine.add("-report");
		commandLine.add(report);
		commandLine.add("-inputfiles");
		File temp = File.createTempFile("inputfiles", ".txt");
		commandLine.add(temp.getAbsolutePath());
		Logger log = Logger.getLogger("spry.ui");
		
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(temp));
			for (DataFile df : dataFiles) {
				out.write(df.getSourceFile().getAbsolutePath());
				out.newLine();
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			log.warning(e.toString());
			return false;
		}
		return RemoteProcessRunner.runRemoteProcess(QLCChartRunner.class.getName(), commandLine, log);
	}
	
	public static void startOnNewThread(final String report, final List<DataFile> dataFiles) {
		Thread thread = new Thread(() -> {
				if (dataFiles.size() == 0) {
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, "Select some files before running a report"));
					return;
				}
				try {
					makeInSubProcess(dataFiles, report);		
				} catch (Throwable t) {
					Logger.getLogger("spry.filemanager").warning(t.toString() + " in makeChart");
					t.printStackTrace();
				}
			}
		);
		thread.start();
	}
}

/*
 * Runs an import and turns each checked failure into a result code on the shared task, leaving the
 * code untouched when the import succeeds.
 */
package app.bradalix.io;

import android.content.Intent;

import com.renreria.ink.willformat.WILLFormatException;
import com.renreria.ink.willformat.xml.XMLParseException;

import app.storage.StorageException;

import java.io.IOException;
import java.util.zip.ZipException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public final class ImportRunnable implements Runnable {

	public final BaseImportHandler importer;
	public final Intent intent;
	public final ExportTask task;

	public ImportRunnable(BaseImportHandler importer, Intent intent, ExportTask task) {
		this.importer = importer;
		this.intent = intent;
		this.task = task;
	}

	@Override
	public final void run() {
		try {
			importer.doImport(intent, task);
		}
		catch(ZipException ze_) {
			task.setResultCode(2);
		}
		catch(StorageException ioe_) {
			task.setResultCode(1);
		}
		catch(InterruptedException ie_) {
			// Interruption reports 8, the same code ExportFutureTask sets on cancellation.
			task.setResultCode(8);
		}
		catch(IOException ioe_) {
			task.setResultCode(4);
		}
		catch(XmlPullParserException e_) {
			task.setResultCode(2);
		}
		catch(SAXException e_) {
			task.setResultCode(4);
		}
		catch(ParserConfigurationException e_) {
			task.setResultCode(4);
		}
		catch(XMLParseException e_) {
			task.setResultCode(4);
		}
		catch(WILLFormatException e_) {
			task.setResultCode(4);
		}


	}

}

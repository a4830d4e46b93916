/*
 * onCreateView inflates the subclass's layout and keeps the WebView found by getWebview().
 * loadContent() then reads a template from assets, lets generatePage() turn it into HTML, and
 * loads the result into that WebView. loadContent needs the view in place, so it belongs after
 * onCreateView, and it reads the assets through getSherlockActivity().
 */
package de.quataro.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;

/**
 * Shows a page made from a template in assets/html/ in a WebView. Subclasses name the layout and
 * the WebView id, and turn the template text into the page in generatePage().
 */
public abstract class CustomWebviewFragment extends CustomFragment {

	protected final static String BASE_URL = "file:///android_asset/html/";
	protected final static String RELATIVE_TEMPLATES_PATH = "html/";

	protected WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getMainLayout(), container, false);
		// Null if the layout has no view with that id.
		webView = (WebView) view.findViewById(getWebview());
		return view;
	}

	/**
	 * Reads assets/html/<file>, passes it to generatePage() and loads the result with the base URL
	 * file:///android_asset/html/, so relative links resolve there. Failures are logged and leave
	 * the WebView as it was.
	 */
	protected void loadContent(String file) {
		// An unreadable template still reaches generatePage, as an empty string.
		String template = readTemplateFile(getSherlockActivity(), RELATIVE_TEMPLATES_PATH + file);
		try {
			// The first two catches match what generatePage declares, and the last one takes
			// anything else; each of them only logs.
			webView.loadDataWithBaseURL(BASE_URL, generatePage(template), "text/html", "utf-8", null);
		}
		catch (JSONException ex) {
			Log.e(CustomWebviewFragment.class.getName(), "JSONException while generating page: " + ex.getMessage());
		}
		catch (IllegalArgumentException ex) {
			Log.e(CustomWebviewFragment.class.getName(), "IllegalArgumentException while generating page: " + ex.getMessage());
		}
		catch (Exception ex) {
			Log.e(CustomWebviewFragment.class.getName(), "Unknown exception while generating page: " + ex.getMessage());
		}
	}

	/**
	 * Returns the asset text, or "" if it cannot be read; it never returns null.
	 */
	protected static String readTemplateFile(Context context, String filename) {
		Log.d(CustomWebviewFragment.class.getName(), "Trying to read template file: " + filename);

		try {
			AssetManager man = context.getAssets();
			InputStream fis = man.open(filename);
			InputStreamReader isr = new InputStreamReader(fis);
			char[] inputBuffer = new char[fis.available()];
			int read = isr.read(inputBuffer);
			// Uses the count that read() returned, and Math.max turns -1 from an empty asset into
			// 0, giving "".
			String contents = new String(inputBuffer, 0, Math.max(read, 0));
			isr.close();
			fis.close();
			return contents;
		}
		catch (FileNotFoundException ex) {
			Log.e(CustomWebviewFragment.class.getName(), "FileNoteFound Exception while reading template file: " + ex.getMessage());
		}
		catch (IOException ex) {
			Log.e(CustomWebviewFragment.class.getName(), "IOException while reading template file: " + ex.getMessage());
		}

		// Reached only after one of the caught exceptions.
		Log.w(CustomWebviewFragment.class.getName(), "Template content is empty");
		return "";
	}

	abstract protected int getMainLayout();

	/**
	 * @return the id of the WebView in getMainLayout()
	 */
	abstract protected int getWebview();

	/**
	 * @param template - the template file's text
	 * @return the HTML to show
	 */
	abstract protected String generatePage(String template) throws JSONException, IllegalArgumentException;
}

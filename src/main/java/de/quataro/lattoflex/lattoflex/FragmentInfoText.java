package de.quataro.lattoflex.lattoflex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.quataro.ui.CustomTextFragment;

public class FragmentInfoText extends CustomTextFragment {

	/**
	 * Must be set through setWebViewHtmlFile before the view is created, because it is read only
	 * in onCreateView.
	 */
	private String htmlFile;
	private int titleResource = 0;
	private int textResource = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		WebView infoWebView = (WebView) view.findViewById(R.id.instructionWebView);
		
		try {
			// Load failures are logged rather than thrown, leaving the WebView empty.
			infoWebView.loadUrl("file:///android_asset/html/" + htmlFile);
		} catch (Exception e){
			 Log.w(FragmentInfoText.class.getName(), "Could not set the text: " + e.getMessage());
		}
		
		return view;
	}
	
	@Override
	protected int getMainLayout() {
		return R.layout.instruction_web_view;
	}
	
	public void setContent(int title, int text) {
		this.titleResource = title;
		this.textResource = text;
	}
	
	public void setWebViewHtmlFile(String htmlFile) {
		this.htmlFile = htmlFile;
	}

}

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
	 * in onCreateView. It is kept in the saved state, so a recreated fragment shows it again.
	 */
	private String htmlFile;
	private int titleResource = 0;
	private int textResource = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		WebView infoWebView = (WebView) view.findViewById(R.id.instructionWebView);
		if (savedInstanceState != null) {
			htmlFile = savedInstanceState.getString("htmlFile");
		}
		
		try {
			// Load failures are logged rather than thrown, leaving the WebView empty.
			infoWebView.loadUrl("file:///android_asset/html/" + htmlFile);
		} catch (Exception e){
			 Log.w(FragmentInfoText.class.getName(), "Could not set the text: " + e.getMessage());
		}
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("htmlFile", htmlFile);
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

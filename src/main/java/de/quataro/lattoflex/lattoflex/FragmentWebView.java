/*
 * Shows a sleep tip or an app function as a page, by filling a jtpl template with a title, a body
 * and an image. The caller sets one of the two public item fields before the view is created.
 * onCreateView then asks the base class to load "main.html", and generatePage fills the template
 * text it is given. A set functionItem is used before tipsItem.
 */
package de.quataro.lattoflex.lattoflex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quataro.lattoflex.lattoflex.data.model.FunctionsItem;
import de.quataro.lattoflex.lattoflex.data.model.SleepTipItem;
import de.quataro.ui.CustomWebviewFragment;

import net.sf.jtpl.Template;

import org.json.JSONException;

/**
 * Fragment to display a text wrapped in a {@link android.webkit.WebView} from a template file
 *
 */
public class FragmentWebView extends CustomWebviewFragment {

    public FunctionsItem functionItem;
    public SleepTipItem  tipsItem;

    @Override
    protected int getWebview() {
        return R.id.webView;
    }

    @Override
    protected int getMainLayout() {
        return R.layout.splitview_webview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        loadContent("main.html");
        return view;
    }

    /**
     * A set functionItem takes priority. Otherwise tipsItem must be set. Tip images get a fixed
     * 300px width; function items get an empty image.
     */
    @Override
    protected String generatePage (String template) throws JSONException,
            IllegalArgumentException {

        Template tpl = new Template(template);
        Log.d("fragmentWebView", "genratePage");

        if (functionItem == null) {
            tpl.assign( "title", tipsItem.title );
            tpl.assign( "body", tipsItem.bodytext );
            tpl.assign( "image", "<img src='" + tipsItem.image + "' style='width:300px'/>");
        } else {
            tpl.assign( "title", functionItem.title );
            tpl.assign( "body", functionItem.text );
            tpl.assign( "image", "");
        }

        Log.d("fragmentWebView", "genratePage parse page");
        // Fills the template block named "page" with the assigned values. out() then returns the
        // resulting HTML.
        tpl.parse( "page" );
        Log.d("fragmentWebView", "parse done");
        return tpl.out();
    }
}

/*
 * Shows a feedback form with name, e-mail and message fields. sendFeedback checks that all three
 * are filled and that the e-mail passes Validator, shows a progress dialog, and sends a "contact"
 * request carrying the three values. The listener closes the progress dialog and shows a success
 * notice, clearing the fields, or an error notice. displayDialog shows these notices as a
 * one-button alert, and only while the fragment still has an activity.
 */
package de.quataro.lattoflex.lattoflex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.quataro.lattoflex.lattoflex.data.Validator;
import de.quataro.lattoflex.lattoflex.net.WebserviceConnection;
import de.quataro.lattoflex.lattoflex.net.WebserviceRequest;
import de.quataro.lattoflex.lattoflex.net.WebserviceResponse;
import de.quataro.ui.CustomDialogs;
import de.quataro.ui.CustomFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFeedback extends CustomFragment{

	/**
	 * Tag for the log lines this screen writes.
	 */
	final String TAG = FragmentFeedback.class.getName();
	final boolean debug = false;
	
	//GUI Stuff
    public  EditText nameTextView;
    public  EditText emailTextView;
    public  EditText messageTextView;
    public  Button sendButton;
    
	/**
	 * Created in onCreateView; it holds the progress spinner that each listener callback closes.
	 */
	private CustomDialogs dialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_feedback, container, false);
	    dialog = new CustomDialogs(getSherlockActivity());
	    
		//Assign UI Elements
	    this.nameTextView 		= (EditText) 		view.findViewById(R.id.nameTextView);
	    this.emailTextView 		= (EditText) 		view.findViewById(R.id.emailTextView);
	    this.messageTextView 	= (EditText) 		view.findViewById(R.id.messageTextView);
        this.sendButton 		= (Button) 			view.findViewById(R.id.sendButton);
        
        //Set on click listener
		sendButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View view) {
				
				Log.d(TAG, "Send Clicked");
				
				//Send Feedback
				sendFeedback();
			}
		});
        
        return view;
	}
	
	private void sendFeedback()
	{
		//Check if all fields are filled out
		if(nameTextView.getText().toString().length() == 0 || emailTextView.getText().toString().length() == 0 || messageTextView.getText().toString().length() == 0 || !Validator.validateEmail(emailTextView.getText().toString()))
		{
			//One of the fields has no text
			displayDialog(R.string.error_feedback);
			return;
		}
		
		//Contact request
		dialog.showProgressDialog();
        
		// Exactly one of these two callbacks runs for the request, and each closes the progress
		// dialog before showing its notice.
		WebserviceConnection.WebserviceConnectionListener listener =  new WebserviceConnection.WebserviceConnectionListener(){
		 
			@Override
			public void connectionDidLoadResponse(WebserviceResponse result) {
						
	            // Success requires a JSONObject body whose "status" is "success". A missing
	            // "status" throws JSONException, which shows the connection error.
	            JSONObject response = (JSONObject) result.getBodyList();
	
	            Log.d(TAG, "Send Feedback complete: " + response);  
	        			
				//Form sent
				dialog.closeProgressDialog();
				
				try {
	                // A null body falls into the else branch and shows the same connection error.
	                if(response != null && response.getString("status").equals("success"))
	                {
	    				Log.d(TAG, "Response received. Action successful");
	    				
	    				//Reset editTexts
	    	            nameTextView.setText("");
	    	            emailTextView.setText("");
	    	            messageTextView.setText("");
	    	            
	    	            //Display some feedback to the user
	    				displayDialog(R.string.feedback_send_success);
	                }
	                else 
	                {
	        			displayDialog(R.string.error_feedback_connection);
	                }
				} catch (JSONException e) {
					e.printStackTrace();
					displayDialog(R.string.error_feedback_connection);
				}		        
			}

			@Override
			public void connectionError() {
				//Reset hourglass
				dialog.closeProgressDialog();				
				displayDialog(R.string.error_feedback_connection);
			}
		};
		
		// A new connection and request are made for each send, and the field values are read at
		// send time.
		WebserviceConnection connection = new WebserviceConnection(listener);
		WebserviceRequest requestContact = new WebserviceRequest("contact");
		requestContact.addParameter("name", nameTextView.getText().toString());
		requestContact.addParameter("email", emailTextView.getText().toString());
		requestContact.addParameter("message", messageTextView.getText().toString());
		connection.sendReqDataRequest(requestContact, "http://app.example/index.php?id=1&tx_webservice_pi1[type]=contact");
	}
	
	private void displayDialog(int message)
	{
		// An answer that arrives after this screen has left its activity shows nothing.
		if (getSherlockActivity() == null) {
			return;
		}
		//Show dialog with given message
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder( getSherlockActivity() );
		builder.setMessage(message)
		.setTitle(R.string.hint)
		.setCancelable(false);
		// The button's handler does nothing beyond closing the dialog; with setCancelable(false),
		// this button is the only way to close it.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
}

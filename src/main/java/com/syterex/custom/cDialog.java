/*
 * Shows two kinds of alert dialog with a text field: an input dialog that passes the entered text
 * to listeners, and a verify dialog that reports whether the entry matches an expected string.
 * Only OK notifies listeners; Cancel just closes. Listeners are kept in registration order in a
 * Vector and called one after another. After each dialog is shown, the soft keyboard is toggled.
 */
package com.syterex.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.syterex.rubixremotecontroll.R;

import java.util.Enumeration;
import java.util.EventListener;
import java.util.Vector;

public class cDialog {
	public interface DialogListener extends EventListener {
		void onInput(String inputText);
		void onVerify(boolean verified);
	}
 
	private Context context;
	private Vector repository = new Vector();
	/**
	 * Holds only the listener of the current loop step in the notify methods.
	 */
	private DialogListener dl;
	
	
	/**
	 * Duplicates are not checked, so a listener added twice is notified twice.
	 */
	public void addListener(DialogListener listener) {
		repository.addElement(listener);
	}
	
	public cDialog(Context cont){
		context=cont;
	}
	
	public cDialog(Context cont,DialogListener dListener){
		context=cont;
		addListener(dListener);
	}
	
	public void notifyOnInput(String sInput) {
		Enumeration enm = repository.elements();
		while (enm.hasMoreElements()) {
			dl = (DialogListener) enm.nextElement();
			dl.onInput(sInput);
		}
	}
	
	public void notifyOnVerify(boolean bReturn) {
		Enumeration enm = repository.elements();
		while (enm.hasMoreElements()) {
			dl = (DialogListener) enm.nextElement();
			dl.onVerify(bReturn);
		}
	}
	
	public void openInputDialog(String title,String message,String defText){
		 AlertDialog.Builder alert = new AlertDialog.Builder(context);

		 alert.setTitle(title);

		 // Set an EditText view to get user input 
		 final EditText input = new EditText(context);
		 // Pre-fills the field with defText, and the user may edit it before pressing OK.
		 input.setText(defText);
		 alert.setView(input);
		 alert.setMessage(message);

		 alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int whichButton) {			  
				cDialog.this.notifyOnInput(input.getText().toString());
			}
		});

		 alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  // Canceled.
			  }
		 });
		 alert.show();
		 // The keyboard is toggled after show(), so whether it opens or closes depends on its
		 // current state.
		 InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		 int showFlags=input.getId();
		 imm.toggleSoftInput(showFlags, 0);
	}
	
	public void openVerifyDialog(String title,String message,final String verifyText){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(title);

		// Set an EditText view to get user input 
		final EditText input = new EditText(context);
		alert.setView(input);
		alert.setMessage(message);

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			String value = input.getText().toString();
			// The comparison is exact and case-sensitive, so "abc" against "ABC" reports false.
			if (value.equals(verifyText))
				cDialog.this.notifyOnVerify(true);
			else
				cDialog.this.notifyOnVerify(false);
			}
		 });

		alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				  // Canceled.
			}
		});

		alert.show();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		int showFlags=input.getId();
		imm.toggleSoftInput(showFlags, 0);
	}

}

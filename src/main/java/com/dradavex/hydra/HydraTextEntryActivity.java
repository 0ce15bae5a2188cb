/*
 * A single-line text entry screen whose result goes both to the launching activity and to the
 * game. onCreate reads optional settings from the intent extras, then builds an EditText with
 * length and character filters, optional password masking and an editor-action listener.
 * Submitting via the done or go action, or the enter key, checks the length with validText; valid
 * text is delivered by finishActivity, while invalid text may show an alert. Back cancels only
 * when allowCancel is set. The finishedActivity flag keeps onDestroy from sending a second result
 * after one was already sent.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HydraTextEntryActivity extends Activity 
{
	private final static String TAG = "HydraText";
	
	/** Supplied values to set up the EditText.  All optional. */
	public static final int RESULT_CODE = 27960;
	public static final String DEFAULT_TEXT_LABEL = "defaultText";
	public static final String TITLE_LABEL = "titleText";
	public static final String INVALID_TEXT_LABEL = "invalidText";
	public static final String MIN_LEN_LABEL = "minLimit";
	public static final String MAX_LEN_LABEL = "maxLimit";
	public static final String LIMIT_CHARS_LABEL = "limitChars";
	public static final String ALLOW_CANCEL_LABEL = "allowCancel";
	public static final String IS_PASSWORD_LABEL = "isPassword";
	
	/** Returned value. */
	public static final String USER_LABEL = "userText";
	/**
	 * Set by finishActivity and cancelActivity, so onDestroy only cancels when neither has run.
	 */
	private boolean finishedActivity = false;

	/**
	 * Shown preselected when the extras give no default text.
	 */
	private String defaultText = "default text";
	private String titleText = "";	
	private String invalidText = "";
	/**
	 * -1 means no bound; validText treats any negative maxLength as unbounded.
	 */
	private int minLength = -1;
	private int maxLength = -1;
	private boolean limitChars = false;
	private boolean allowCancel = false;
	private boolean isPassword = false;
		
	private boolean hasLimit = false; //updated after parsing bundle data [allows skipping of processing multiple ints for every key stroke if turned off]
	
	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.d(TAG, "Activity (" + this + ") Created ...");
	    super.onCreate(savedInstanceState);
	    // Must run before createView, because setupEditText reads the fields this parses.
	    getIntentData( getIntent().getExtras() );
			
	    setContentView( createView() );

	}
	
	@Override
	protected void onDestroy()
	{		
		super.onDestroy();
		// Covers destruction without submit or back, for example when the activity is finished
		// some other way, so the game still receives a cancellation.
		if(finishedActivity == false)
		{
			cancelActivity();
		}		
	}
	
	/**
	 * Returns false and leaves every default in place when the intent had no extras.
	 */
	protected boolean getIntentData(Bundle aBundle)
	{
    	if (aBundle != null)
    	{
    		String tmp = aBundle.getString(DEFAULT_TEXT_LABEL);
    		if(tmp != null) { defaultText = tmp; }
    		
    		tmp = aBundle.getString(TITLE_LABEL);
    		if(tmp != null) { titleText = tmp; }    		

    		tmp = aBundle.getString(INVALID_TEXT_LABEL);
    		if(tmp != null) { invalidText = tmp; } 
    		
    		// The current value is passed as the default, so a missing key keeps -1.
    		minLength = aBundle.getInt(MIN_LEN_LABEL, minLength);
    		maxLength = aBundle.getInt(MAX_LEN_LABEL, maxLength);
    		
    		limitChars = aBundle.getBoolean(LIMIT_CHARS_LABEL, limitChars);
    		allowCancel = aBundle.getBoolean(ALLOW_CANCEL_LABEL, allowCancel);
    		isPassword = aBundle.getBoolean(IS_PASSWORD_LABEL, isPassword);
    		
    		//form a flag to allow skipping some processing later when no limit
    		hasLimit = ((maxLength != -1) || (minLength != -1));
    		
        	// The default text is masked in the log when the field is a password.
        	Log.d(TAG,
    		        "BundleData:\n"
    		                + "\t" + DEFAULT_TEXT_LABEL + ": " + (isPassword ? "*HIDDEN*" : defaultText) + "\n"
    		                + "\t" + TITLE_LABEL + ": " + titleText + "\n"
    		                + "\t" + MIN_LEN_LABEL + ": " + minLength + "\n"
    		                + "\t" + MAX_LEN_LABEL + ": " + maxLength + "\n"
    		                + "\t" + LIMIT_CHARS_LABEL + ": " + limitChars + "\n"
    		                + "\t" + ALLOW_CANCEL_LABEL + ": " + allowCancel + "\n"
    		                + "\t" + IS_PASSWORD_LABEL + ": " + isPassword);
    		
    		return true;
    	}    	
    	
    	return false;
	}
	
	protected View createView()
	{
	    RelativeLayout layout = new RelativeLayout(this);
	    
	    // Add view components to layout
	    editText = new EditText(this);
	    // Set properties etc...	    
	    setupEditText();
	    layout.addView(editText);
	    
	    return layout;
	}
	
	protected void setupEditText()
	{
		editText.setMinLines(1);
		editText.setMaxLines(1);
		editText.setMinEms(4); // can hold at least 4 characters wide (this number corresponds to the number of 'M' characters we want to be able to see at once, and it defines minimum width of textbox)
		
		// Set filters
        List<InputFilter> filters = new ArrayList<InputFilter>();
        
        // Only the maximum is enforced while typing; minLength is checked on submit by validText.
        // A maxLength of 0 accepts no characters at all.
        if (maxLength >= 0)
        {
            filters.add(new InputFilter.LengthFilter(maxLength));
        }
        
        if (limitChars)
        {
            // One disallowed character rejects the whole inserted chunk, for example pasting "abc"
            // followed by a tab inserts nothing; returning null keeps the input as is. Only codes
            // 32 to 126 pass.
            filters.add(new InputFilter()
            {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
                {
                    for (int i = start; i < end; i++)
                    {
                        if (source.charAt(i) < 32 || source.charAt(i) >= 127)
                        {
                            // reject control and non-ASCII characters
                            return "";
                        }
                    }
                    return null;
                }
            });
        }
        
        // An empty list still installs an empty filter array, so no filters apply.
        editText.setFilters(filters.toArray(new InputFilter[filters.size()]));
        
		if(isPassword)	editText.setTransformationMethod(new PasswordTransformationMethod());
		
        int inputTypeFlags = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
		
		// setRawInputType changes only the input type, so the password transformation set just
		// above stays in place.
		editText.setRawInputType(inputTypeFlags);
       
		editText.setText(defaultText);
		// Selecting all lets the first keystroke replace the default text.
		editText.selectAll();
		editText.setHint(titleText);
		// Kindle Fire gets a go action and other devices get done; the listener accepts both.
		editText.setImeOptions(HydraGame.isKindleFire() ? EditorInfo.IME_ACTION_GO : EditorInfo.IME_ACTION_DONE);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
        {
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	        {
	          // A hardware enter key submits on its release only; the key-down event falls through
	          // without action.
	          if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO) || (event != null && (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
	          {	        	  
	        	  CharSequence userText = editText.getText();
	        	  
	        	  if( validText(userText) )
	        	  {
	        		  Log.d(TAG, "Valid user Text '" + (isPassword ? "*HIDDEN*" : userText) + "'");
	        	      finishActivity(userText.toString());
	        	  }
	        	  else
	        	  {
	        		  Log.d(TAG, "Error: Invalid user Text '" + (isPassword ? "*HIDDEN*" : userText) + "'");
	        		// With no invalidText the submit is silently ignored and the user stays on the
	        		// field.
	        		if(invalidText != null && invalidText.length() > 0)
	        		{        		
	        			runOnUiThread(new Runnable()
	        				{
	        				  @Override
	        				  public void run()
	        				  {	        					 
	        					AlertDialog.Builder builder = new AlertDialog.Builder(HydraTextEntryActivity.this);
	        					builder.setMessage(invalidText);
	        					// The dialog cannot be dismissed by back or an outside tap; the OK
	        					// button with a null listener just closes it.
	        					builder.setCancelable(false);
        					    
	        					builder.setPositiveButton
			        			    ("OK",
			        			    	null
			        				);
        					    
	        					final AlertDialog alert = builder.create();

        					    alert.show();	        					
	        					
	        					}
	        				});	        			
	        		}
	        	  }
	          }
	          
	          // Every editor action is consumed, valid or not, so the default action handling
	          // never runs.
	          return true;
	        }	        
	    });
	}
	
	/**
	 * Example with min 3 and max 10: "ab" fails and "abc" passes. With min -1 and max 5, any text
	 * of up to 5 characters passes.
	 */
	protected boolean validText(CharSequence aUserText)
	{
		if(hasLimit == false)
			return true;
		
		// a negative limit means that bound is not set
		return ((aUserText.length() >= minLength) && (maxLength < 0 || aUserText.length() <= maxLength));
	}
	
	protected void finishActivity(final String aUserText)
	{
		finishedActivity = true;
		
		Intent result = new Intent();
		result.putExtra(USER_LABEL, aUserText);
		setResult(Activity.RESULT_OK, result);
		
		// aUserText is final so the queued runnable can capture it; the game gets the text with a
		// cancelled flag of false.
		HydraGame.GetInstance().queueEvent(new Runnable() { @Override public void run() { HydraGame.GetInstance().sendMsgKeyboardEntryResult(aUserText, false); } });

		finish();
	}
	
	protected void cancelActivity()
	{
		finishedActivity = true;
		setResult(Activity.RESULT_CANCELED);

		// The game receives an empty string with the cancelled flag true.
		HydraGame.GetInstance().queueEvent(new Runnable() { @Override public void run() { HydraGame.GetInstance().sendMsgKeyboardEntryResult("", true); } });
		
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		// When cancelling is not allowed, the back press is swallowed and the screen stays.
		if(allowCancel)
		{
			cancelActivity();
			super.onBackPressed();
		}
		else
		{
			Log.d(TAG, "User pressed back but not allowed to cancel");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// When cancelling is not allowed, the back key goes on to the default handling, which
		// reaches onBackPressed above, where it is ignored.
		if((keyCode == KeyEvent.KEYCODE_BACK))
		{			
			if(allowCancel)
			{
				cancelActivity();
				return true;
			}
			else
			{
				Log.d(TAG, "User pressed back but not allowed to cancel");
			}
	    }
		
		return super.onKeyDown(keyCode, event);
	}


}

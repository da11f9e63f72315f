/*
 * Supplies a one-line header view for a list, inflated once from layoutid and then reused with the
 * current text.
 */
package com.handmark.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.mmlib.R;

public class SectionHeader {

		protected int layoutid = R.layout.section_header;
		protected View mView;
		protected String text;

		public SectionHeader(String sectiontext) {
			text = sectiontext;
		}
	
		public void setText(String inText)
		{
			text = inText;
		}
		
        /**
         * Reads neither v nor bDarkTheme, and parent must be non-null because its context is taken
         * first. The same view object is returned on every call, with its text refreshed from the
         * field.
         */
        public View getView(View v, ViewGroup parent, boolean bDarkTheme) {
        	
            Context context = parent.getContext();
            
            if (mView == null) {
	        	LayoutInflater li = LayoutInflater.from(context);
	        	mView = li.inflate(layoutid, null);
	        	mView.setId(layoutid);
            }

            TextView tv = (TextView) mView.findViewById(R.id.text);
            tv.setText(text);
            return mView;
        }

}

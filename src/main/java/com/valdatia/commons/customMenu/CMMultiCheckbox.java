/*
 * A preference showing up to four checkboxes that behave like radio buttons. Each box gets its
 * option value from the XML, and the value of the chosen box is persisted as an int. onBindView
 * shows the boxes whose value is positive, stores option 1 as the default on first use and calls
 * selectOption for the stored value. selectOption rebuilds the state of all boxes while the
 * updating flag is set, and onCheckedChanged ignores changes made during that time. When the user
 * checks a box, its value is persisted and the box is selected.
 */
package com.valdatia.commons.customMenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.StyleableIds;
import com.valdatia.commons.ViewIds;
import com.valdatia.commons.main.AppHelper;

  /**Oberfläche zu mehreren (zwei bis vier) Checkboxen. Es kann immer nur eine CheckBox ausgesucht werden.
   * Option 1 ist immer vorhanden, die anderen sind optional.*/
  public class CMMultiCheckbox extends Preference implements CompoundButton.OnCheckedChangeListener{

    /**
     * -1 marks an option that is not configured; only a positive value makes its checkbox visible.
     */
    private int option1Value=-1;
    private int option2Value=-1;
    private int option3Value=-1;
    private int option4Value=-1;

    private CheckBox checkBox1=null;
    private CheckBox checkBox2=null;
    private CheckBox checkBox3=null;
    private CheckBox checkBox4=null;

    /**
     * True while selectOption sets the boxes, so the listener does not treat those changes as user
     * input.
     */
    boolean updating=false;
    
    public CMMultiCheckbox(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      setLayoutResource(LayoutIds.custom_menu_checkboxes);
      
      TypedArray attr = context.obtainStyledAttributes(attrs, StyleableIds.com_valdatia_commons);
      
      option1Value = attr.getInt(6, -1);
      option2Value = attr.getInt(7, -1);
      option3Value = attr.getInt(8, -1);
      option4Value = attr.getInt(9, -1);
              
      attr.recycle();
    }

    public CMMultiCheckbox(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
    }

    @Override
    protected void onBindView(View view) {
      TextView titel = (TextView) view.findViewById(android.R.id.title);
      AppHelper.viewStyler.scaleText(titel, .05f);
      titel.setText((String)getTitle());
      
      checkBox1 = (CheckBox) view.findViewById(ViewIds.checkbox_1);
      checkBox1.setOnCheckedChangeListener(this);
      TextView checkBox1text = (TextView) view.findViewById(ViewIds.checkboxes_1_title);
      
      // Option 1 must be positive; otherwise binding stops with an IllegalStateException.
      if(option1Value>0){
        checkBox1.setVisibility(View.VISIBLE);
        checkBox1text.setVisibility(View.VISIBLE);
      }
      else throw new IllegalStateException("Checkbox 1 muss vorhanden sein");
      checkBox1text.setText(AppHelper.optionTexts.textFor(option1Value));
      AppHelper.viewStyler.scaleText(checkBox1text, .05f);

      checkBox2 = (CheckBox) view.findViewById(ViewIds.checkbox_2);
      checkBox2.setOnCheckedChangeListener(this);
      TextView checkBox2text = (TextView) view.findViewById(ViewIds.checkboxes_2_title);
      
      // With a value of zero or less, the box keeps the visibility set in the layout.
      if(option2Value>0){
        checkBox2.setVisibility(View.VISIBLE);
        checkBox2text.setVisibility(View.VISIBLE);
      }
      checkBox2text.setText(AppHelper.optionTexts.textFor(option2Value));
      AppHelper.viewStyler.scaleText(checkBox2text, .05f);
      
      checkBox3 = (CheckBox) view.findViewById(ViewIds.checkbox_3);
      checkBox3.setOnCheckedChangeListener(this);
      TextView checkBox3text = (TextView) view.findViewById(ViewIds.checkboxes_3_title);
      
      if(option3Value>0){
        checkBox3.setVisibility(View.VISIBLE);
        checkBox3text.setVisibility(View.VISIBLE);
      }
      checkBox3text.setText(AppHelper.optionTexts.textFor(option3Value));
      AppHelper.viewStyler.scaleText(checkBox3text, .05f);

      checkBox4 = (CheckBox) view.findViewById(ViewIds.checkbox_4);
      checkBox4.setOnCheckedChangeListener(this);
      TextView checkBox4text = (TextView) view.findViewById(ViewIds.checkboxes_4_title);
      
      if (option4Value > 0) {
        checkBox4.setVisibility(View.VISIBLE);
        checkBox4text.setVisibility(View.VISIBLE);
      }
      checkBox4text.setText(AppHelper.optionTexts.textFor(option4Value));
      AppHelper.viewStyler.scaleText(checkBox4text, .05f);
      
      // On the first bind nothing is stored yet, so option 1 is persisted as the default; for
      // example, with values 5 and 7 the stored value becomes 5.
      if(getPersistedInt(-1)==-1) persistInt(option1Value);
      selectOption(getPersistedInt(-1));
      
      // The parent binding runs last, after all the boxes are set up.
      super.onBindView(view);
    }
    
    
    private void selectOption(int option){

        updating=true;
        
        // Every box is first cleared and made clickable again, so only the box matched below ends
        // up checked.
        checkBox1.setChecked(false);
        checkBox1.setClickable(true);
        checkBox2.setChecked(false);
        checkBox2.setClickable(true);
        checkBox3.setChecked(false);
        checkBox3.setClickable(true);
        checkBox4.setChecked(false);
        checkBox4.setClickable(true);
        
        // The first matching value wins, so if two options share a value, the lower-numbered box
        // is checked.
        if(option==option1Value){
          checkBox1.setChecked(true);
          // A checked box is made unclickable, so the user cannot uncheck it and can only change
          // the choice by checking another box.
          checkBox1.setClickable(false);
        }
        else if(option==option2Value){
          checkBox2.setChecked(true);
          checkBox2.setClickable(false);
        }
        else if(option==option3Value){
          checkBox3.setChecked(true);
          checkBox3.setClickable(false);
        }
        else if(option==option4Value){
          checkBox4.setChecked(true);
          checkBox4.setClickable(false);
        }
        else{
          // A stored value that matches no option, for example 9 with options 5 and 7, falls back
          // to box 1 on screen without changing the persisted value.
          checkBox1.setChecked(true);
          checkBox1.setClickable(false);
        }
        
        updating=false;
        
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if(!updating){
      // Outside updating, only checks can arrive, because the checked box is unclickable and all
      // unchecking happens inside selectOption.
      if(!isChecked) throw new IllegalStateException("DEBUG darf garned gehen");
      AppHelper.clickFeedback();
      if(buttonView.getId()==checkBox1.getId() && isChecked){
        // The value is saved before the boxes are redrawn, so the stored choice and the screen
        // agree; for example, checking box 2 with value 7 stores 7 and unchecks box 1.
        persistInt(option1Value);
        selectOption(option1Value);
      }
      else if (buttonView.equals(checkBox2) && isChecked) {
        persistInt(option2Value);
        selectOption(option2Value);
      }
      else if (buttonView == checkBox3 && isChecked) {
        persistInt(option3Value);
        selectOption(option3Value);
      }
      else if (buttonView == checkBox4 && isChecked) {
        persistInt(option4Value);
        selectOption(option4Value);
      }
      }
    }
    
  }

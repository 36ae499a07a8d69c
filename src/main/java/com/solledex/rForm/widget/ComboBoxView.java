/*
 * Turns a text box into a pick-list field: typing is switched off, and tapping the text opens an
 * AlertDialog listing the column's values. bindColumn builds the items array from the
 * ComboBoxColumn with a leading empty choice, wires the listeners, sizes the layout params and
 * refreshes the adapter. The adapter draws each item and puts a check mark on the one equal to the
 * current value. A tap in the dialog sends that item to setCurrentValue, which rejects values
 * outside the column's list, and the dialog field keeps the open dialog so dismissNumPad can close
 * it.
 */
package com.solledex.rForm.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ComboBoxColumn;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;

import app.files.DensityUtil;
import com.mikepenz.iconics.IconicsDrawable;

public class ComboBoxView extends TextBoxView
{
   BaseAdapter adapter = new BaseAdapter()
   {

      @Override
      public int getCount()
      {
         // Returns 0 until bindColumn fills items, or when the column has no values, so the list
         // then shows no rows.
         return items != null ? items.length : 0;
      }

      @Override
      public Object getItem(int position)
      {
         return items != null ? items[position] : null;
      }

      @Override
      public long getItemId(int position)
      {
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         ViewHolder holder;
         // Rows are recycled: only a newly inflated row builds its ViewHolder and check icon, and
         // a reused row reads the holder back from its tag.
         if( convertView == null )
         {
            convertView = LayoutInflater.from( getContext() ).inflate( R.layout.view_rform_combobox_item, null );
            holder = new ViewHolder();
            holder.label = (TextView)convertView.findViewById( R.id.itemText );
            holder.checkMark = (ImageView)convertView.findViewById( R.id.checkedImage );
            holder.checkMark.setImageDrawable( new IconicsDrawable( getContext(), FontAwesome.Icon.faw_check ).color( 0xFF0000FF ).alpha( 125 ) );
            convertView.setTag( holder );
         }
         else

         {
            holder = (ViewHolder)convertView.getTag();
         }
         if( holder != null )
         {
            holder.label.setText( items[position] );
            // The text is tinted only when the column defines a color rule, and the tint is worked
            // out per item text.
            if( getColumn().getColor() != null )
            {
               holder.label.setTextColor( getConditionalColor( items[position],getColumn().getColor() ) );
            }
            String currentValue = getCurrentValue();
            // A null or empty current value becomes "", so an unset field shows the check mark on
            // the blank row at index 0.
            if( RFormUtil.isEmpty( currentValue ) )
               currentValue = "";
            // This match is case-sensitive, while showLookup and setCurrentValue compare ignoring
            // case.
            if( items[position].contentEquals( currentValue ) )
            {
               holder.checkMark.setVisibility( View.VISIBLE );
            }
            else

            {
               holder.checkMark.setVisibility( View.INVISIBLE );
            }
         }
         return convertView;
      }

      class ViewHolder
      {

         TextView label;
         ImageView checkMark;

      }

   };

   /**
    * Holds the open dialog, or null when none is showing.
    */
   private AlertDialog dialog;
   /**
    * Null until bindColumn finds values; once filled, index 0 is always the empty choice.
    */
   private String[] items;

   public ComboBoxView(Context context, Column column)
   {
      this( context, null, 0, column );
   }

   public ComboBoxView(Context context, AttributeSet attrs, int defStyle, Column column)
   {
      super( context, attrs, defStyle, column );
      // With no watcher, no focus listener and an input type of none, the field gets no typed
      // input, and values change only through setCurrentValue.
      editText.removeTextChangedListener( textWatcher );
      editText.setOnFocusChangeListener( null );
      editText.setInputType( InputType.TYPE_NULL );
   }

   @Override
   protected void bindColumn(Column column)
   {
      super.bindColumn( column );

      ComboBoxColumn dropColumn = (ComboBoxColumn)column;

      // Sub-detail columns use the column height as given if it is positive, else the edit text's
      // current height. Other columns take at least 24 dp, so a height of 10 gives 24 dp, turned
      // into pixels and then scaled for font size.
      int height = column.isSubDetailColumn() ? column.getHeight() > 0 ? column.getHeight() : editText.getHeight() : RFormUtil.scaleForFontSize( getContext(), DensityUtil.dpToPx( getContext(), Math.max( 24, column.getHeight()) ));
      // Width follows the same pattern with a floor of 60 dp; a sub-detail column with a positive
      // width uses it as given.
      int width = column.isSubDetailColumn() && column.getWidth() > 0 ? column.getWidth() : RFormUtil.scaleForFontSize( getContext(), DensityUtil.dpToPx( getContext(), Math.max( 60,column.getWidth()) ) );
      int left = RFormUtil.scaleForFontSize( getContext(), DensityUtil.dpToPx( getContext(), column.getLeft() ) );
      int top = RFormUtil.scaleForFontSize( getContext(), DensityUtil.dpToPx( getContext(), column.getTop() ) );

      // first entry is an empty choice
      if( dropColumn.getValues() != null && !dropColumn.getValues().isEmpty() )
      {
         // For values [A, B] this gives items ["", "A", "B"], so the user can pick a blank.
         items = new String[dropColumn.getValues().size() + 1];
         items[0] = "";
         for( int i = 0 ; i < dropColumn.getValues().size() ; i++ )
         {
            items[i + 1] = dropColumn.getValues().get( i );
         }
      }

      if( this.isEditBlocked() )
         editText.setOnClickListener( null );
      else
         editText.setOnClickListener( dropdownClickListener );

      // The lookup button is hidden for sub-detail columns and for an empty list, even when
      // editing is allowed.
      if( isEditBlocked() || column.isSubDetailColumn() || items == null || items.length <= 0 )
      {
         lookupButton.setVisibility( View.GONE );
         lookupButton.setOnClickListener( null );
      }
      else
      {
         lookupButton.setVisibility( View.VISIBLE );
         lookupButton.setOnClickListener( lookupButtonClickListener );
         lookupButton.setImageDrawable( new IconicsDrawable( getActivity(), FontAwesome.Icon.faw_angle_down ).color( Color.LTGRAY ) );
      }
      RelativeLayout.LayoutParams rlp = null;
      if( this.getLayoutParams() != null )
         rlp = (RelativeLayout.LayoutParams)this.getLayoutParams();
      // Existing layout params only grow to the computed size and never shrink; margins from left
      // and top are set only when new params are created.
      if( rlp != null )
      {
         if( width > rlp.width )
            rlp.width = width;
         if( height > rlp.height )
            rlp.height = height;
      }
      else
      {
         rlp = new RelativeLayout.LayoutParams( width, height );
         rlp.setMargins( left, top, 0, 0 );
         this.setLayoutParams( rlp );
      }
      refreshView();
   }

   /**
    * Applies the rebuilt item list to the adapter and the layout size changed in place above.
    */
   private void refreshView()
   {
      adapter.notifyDataSetChanged();
      requestLayout();
   }

   OnClickListener dropdownClickListener = new OnClickListener()
   {

      @Override
      public void onClick(View v)
      {
         if( !isEditBlocked() )
            showLookup();
      }
   };

   @Override
   protected void dismissNumPad()
   {
      // Closing and clearing the field makes later calls do nothing until a new dialog is created.
      if( dialog != null )
      {
         dialog.dismiss();
         dialog = null;
      }
   }

   @Override
   protected void showLookup()
   {
      // Returns quietly when the field is locked, the view has no activity, or there are no items.
      if( isEditBlocked() || isDisabled() )
         return;
      Context activity = getActivity();
      if( activity == null )
         return;
      // Closes any earlier dialog first, so at most one stays open.
      dismissNumPad();
      if( items == null || items.length <= 0 )
         return;
      AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(), R.style.Theme_AppCompat_Light_Dialog );
      builder.setAdapter( adapter, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            // A pick made while a value change is under way is ignored.
            if( !isValueChanging() )
            {
               setCurrentValue( items[which] );
            }
         }
      } );
      dialog = builder.create();

      ListView lv = dialog.getListView();
      lv.setDivider( new ColorDrawable( Color.LTGRAY ) );
      lv.setDividerHeight( 1 );
      lv.setFooterDividersEnabled( false );
      lv.setOverscrollFooter( new ColorDrawable( Color.TRANSPARENT ) );
      String currentValue = getCurrentValue();
      // Preselects and checks the row that matches the current value ignoring case; with an empty
      // value no row is preselected.
      if( !RFormUtil.isEmpty( currentValue ) )
         for( int i = 0 ; i < items.length ; i++ )
            if( items[i].equalsIgnoreCase( currentValue ) )
            {
               lv.setSelection( i );
               lv.setItemChecked( i, true );
               break;
            }
      dialog.show();

   }

   @Override
   public void focusIfEditable()
   {
      // After the base focus handling, an editable field opens the list at once and a locked one
      // gives up focus.
      super.focusIfEditable();
      if( !isEditBlocked() )
         showLookup();
      else
         editText.clearFocus();
   }

   @Override
   public void setCurrentValue(String newValue)
   {
      // Returns at once when the new value equals the current one, including both being null.
      if( !( newValue != null && !newValue.equals( getCurrentValue() ) || getCurrentValue() != null && !getCurrentValue().equals( newValue ) ) )
         return;
      boolean isValidCombo = true;
      try
      {
         // validation
         if( getColumn() != null && !RFormUtil.isEmpty( newValue ) )
         {
            ComboBoxColumn cbColumn = (ComboBoxColumn)getColumn();
            isValidCombo = false;
            if( cbColumn.getValues() != null && !cbColumn.getValues().isEmpty() )
            {
               for( String value : cbColumn.getValues() )
                  if( value.equalsIgnoreCase( newValue ) )
                  {
                     isValidCombo = true;
                     break;
                  }

            }
         }

         if( !isValidCombo )
            return;

         super.setCurrentValue( newValue );

         setIsValueChanging( true );
      }
      finally

      {
         // Runs on every exit, including the early return for an invalid value, so the changing
         // flag ends false.
         setIsValueChanging( false );
      }
   }

}

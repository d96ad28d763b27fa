package com.ixnonix.android.transportmapbangkok;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.Button;

/**
 * Button that shows a semi-transparent background while pressed or focused.
 */
public class CustomButton extends Button
{  
      private Drawable m_drawable;  
  
      public CustomButton(Context p_context, AttributeSet p_attrs)  
      {  
            super(p_context, p_attrs);  
            // Keeps the background set by XML so drawableStateChanged can change its alpha; mutate
            // gives it its own state, so other views using the same resource keep theirs.
            m_drawable = this.getBackground().mutate();  
      }  
 
      /** If you change the drawable (via the background) then reassign it as m_drawable. */  
      @Override  
      public void setBackgroundResource(int p_drawableId)  
      {  
            // super.setBackgroundResource is not called here; the background is set here and
            // drawableStateChanged then sets its alpha.
            m_drawable = getResources().getDrawable(p_drawableId).mutate();  
            setBackgroundDrawable(m_drawable);  
            /** Tell the object that you want the state recalculation (as if you had 
             * pressed the button). */  
            this.drawableStateChanged();  
      }  
      /** When the state is changed, recalculate the state. */  
      @Override  
      protected void drawableStateChanged()  
      {  
            super.drawableStateChanged();  
            final int[] state = this.getDrawableState();  
            /** Pressed or focused buttons are drawn semi-transparent. */
            if (StateSet.stateSetMatches(new int[] { android.R.attr.state_pressed }, state) 
                        || StateSet.stateSetMatches(new int[] { android.R.attr.state_focused }, state)) 
            {  
                  m_drawable.setAlpha(150);  
                  setBackgroundDrawable(m_drawable);  
            }  
            else if (StateSet.stateSetMatches(new int[] { android.R.attr.state_enabled }, state)) 
            {  
                  m_drawable.setAlpha(255);  
                  setBackgroundDrawable(m_drawable);  
            }
      } 
      
      /**
       * Sets alpha to 50. A later state change resets it to 150 or 255.
       */
      public void setAplhaManully(){
            m_drawable.setAlpha(50);
            setBackgroundDrawable(m_drawable); 
      }
}

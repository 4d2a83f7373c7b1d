/*
 * Input-error feedback: a reused toast, EditText error marks that also take focus, and a shake
 * animation for other views followed by a toast.
 */
package cn.com.fenvolio.fms.utils;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class HintUtils {
    private static Toast toast;

    public static void showToast(Context context,String msg){
        // One Toast is kept and only its text swapped, so messages replace each other; it holds
        // the application context, not the caller's.
        if(toast==null)
            toast = Toast.makeText(context.getApplicationContext(),msg,Toast.LENGTH_SHORT);
        else
            toast.setText(msg);
        toast.show();
    }

    public static void setEditTextError(EditText editText,String msg){
        editText.setError(msg);
        editText.requestFocus();
    }

    public static void setEditTextError(Context context, EditText editText, int msg_id){
        editText.setError(context.getString(msg_id));
        editText.requestFocus();
    }

    public static void ViewError(Context context,View view,int msg_id){
        // A null view gets no toast either.
        if(view == null)
            return;

        view.requestFocus();
        // Moves 0 to 10 to 0 px in 100 ms, repeated 3 times in reverse, so four runs of about 400
        // ms in all.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view,"translationX",0,10,0).setDuration(100);
        animator.setRepeatCount(3);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();

        HintUtils.showToast(context,context.getString(msg_id));
    }
}

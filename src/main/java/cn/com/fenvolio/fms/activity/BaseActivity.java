/*
 * Every screen that extends this has xUtils inject its annotated views and events during onCreate,
 * so subclasses should call super first.
 */
package cn.com.fenvolio.fms.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import org.xutils.x;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        x.view().inject(this);
    }
}

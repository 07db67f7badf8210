/*
 * An example app activity that shows the activity_main layout and pops a short "Hello" toast
 * whenever sayHello is called.
 */
package com.briravik.android.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
  }

  /**
   * The public void method taking a View has the signature that an android:onClick attribute in a
   * layout calls.
   */
  public void sayHello(View view) {
    Toast.makeText(this, "Hello", Toast.LENGTH_SHORT).show();
  }
}

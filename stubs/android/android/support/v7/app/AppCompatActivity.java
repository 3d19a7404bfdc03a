// Stand-in for android.support.v7.app.AppCompatActivity of the Android support library: own code
// written from the app's calls. A FragmentActivity whose toolbar becomes the framework's action bar.
// setSupportActionBar takes the framework Toolbar, which android.support.v7.widget.Toolbar extends.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}

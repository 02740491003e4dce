/*
 * Shows a welcome splash built from the signed-in user's name and the current store's name, hides
 * the action bar, and closes itself after three seconds.
 */
package io.dalvimex.snappy.client.main.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;

public class HomeSplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_splash);
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        UserREST user = SnappySingleton.getUser();
        StoreREST store = SnappySingleton.getStore();
        TextView textView = (TextView)findViewById(R.id.home_splash_line1);
        // The name is the first name, first and last joined by a space, or the last name alone,
        // depending on which parts are non-empty; with no user or no name parts it stays empty.
        String username = "";
        if(user != null){
            if( (user.getFirstName() != null && !user.getFirstName().isEmpty() ) ){
                username = username + user.getFirstName();
                if(user.getLastName() != null && !user.getLastName().isEmpty() ){
                    username = username + " " + user.getLastName();
                }
            } else if(user.getLastName() != null && !user.getLastName().isEmpty() ){
                username = username + user.getLastName();
            }
        }

        String restaurantName = "";
        if(store != null && store.getName() != null){
            restaurantName = restaurantName + store.getName();
        }

        // The user name and store name fill the welcome format in that order; missing values go in
        // as empty strings rather than null.
        String welcomeMessage = String.format(getResources().getString(R.string.welcome_splash_message), username, restaurantName);

        textView.setText(welcomeMessage);

        // Close the splash screen after 3 seconds
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 3000);
    }
}

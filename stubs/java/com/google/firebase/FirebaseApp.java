/* Stand-in for Firebase (it does not load here without the Android Gradle plugin's generated classes and Play services). */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    public static FirebaseApp initializeApp(Context context) {
        Log.i("FirebaseApp", "initializeApp " + context.getPackageName());
        return new FirebaseApp();
    }
}

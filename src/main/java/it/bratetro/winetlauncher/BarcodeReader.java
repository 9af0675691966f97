/*
 * Shows the barcode reader layout as a screen of its own; no other behaviour is set up here.
 */
package it.bratetro.winetlauncher;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BarcodeReader extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_reader);




    }


}

/*
 * Second step of registration. The screen shows the device key from AppPreferences and reads the
 * activation sub-key the user types. The button turns auto sync off and hands this activity, as
 * TaskCallback, to syncOrRegister with a wait message. runInBackground saves the sub-key through
 * the application. onTaskResult shows any error message, or on success opens the menu and closes
 * this screen.
 */
package com.brivono.sysmobile.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.activity.ConnectActivity;
import app.data.dao.AppPreferences;
import app.task.TaskCallback;

import com.brivono.sysmobile.R;

/**
 * Segunda etapa do registro: mostra a chave do aparelho e envia a chave de ativação digitada.
 */
public class Registro extends ConnectActivity implements TaskCallback {

    private EditText subChaveEdit;
    private String subChave;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registro);

        ((TextView) findViewById(R.id.text_chave)).setText(AppPreferences.getKey(this));
        subChaveEdit = findViewById(R.id.edit_sub_chave);

        findViewById(R.id.button_registrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept in a field because runInBackground reads it later, away from the UI thread.
                // Surrounding blanks are trimmed off first.
                subChave = subChaveEdit.getText().toString().trim();
                setAutoSync(false);
                syncOrRegister(Registro.this, getString(R.string.aguarde));
            }
        });
    }

    @Override
    public void runInBackground() throws Exception {
        ((ApplicationSysMobile) getApplication()).saveSubKey(subChave);
    }

    @Override
    public void onTaskResult(Exception e) {
        // A failure leaves the user on this screen, so a corrected key can be sent again.
        if (e != null) {
            showProgress(e.getMessage());
            return;
        }

        startActivity(new Intent(this, Menu.class));
        // Finishing here keeps back from the menu from returning to registration.
        finish();
    }
}

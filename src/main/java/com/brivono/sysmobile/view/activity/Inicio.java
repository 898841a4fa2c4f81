/*
 * Shows a logo while a background task opens the local database once, then switches to the
 * password screen. The typed password picks the path. A value equal to the current day and month,
 * or the stored user password, sets the application's enabled flag and continues to registration
 * or the menu. The stored technician password opens the preferences screen instead.
 */
package com.brivono.sysmobile.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.activity.ConnectActivity;
import app.data.dao.DatabaseHelper;
import app.task.TaskCallback;

import com.brivono.sysmobile.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Inicio extends ConnectActivity implements View.OnClickListener, TaskCallback
{
    public View logoLayout, loginLayout;
    public EditText senhaEdit;
    public Button entrarButton;

    @Override
    public void onClick(View view)
    {
        // Método para ser executado quando o usuario clicar no botão entrar
        // na tela de Login
        String usuario = senhaEdit.getText().toString();
        // The field is cleared right after reading, whether or not the password matches.
        senhaEdit.setText("");
        SharedPreferences persistenciaLogin = getSharedPreferences(getString(R.string.persistencia_auto),
                MODE_PRIVATE);
        // Both stored passwords fall back to defaults from string resources when nothing is saved
        // under their keys.
        String senhaUsuario = persistenciaLogin.getString(getString(R.string.key_senha_usuario),
                getString(R.string.senha_usuario));
        Class<?> proxActivity = null;

        if (view == entrarButton)
        {
            // Recupera a instancia da aplicação
            ApplicationSysMobile applicationSysMobile = (ApplicationSysMobile) getApplication();
            // The day-and-month value is two digits each with no separator and is checked first.
            // It calls setEnabled(true), while the user password calls setEnabled(false).
            if (usuario.equals(new SimpleDateFormat("ddMM").format(new Date())))
            {
                applicationSysMobile.setEnabled(true);
            }
            else if (usuario.equals(senhaUsuario))
                applicationSysMobile.setEnabled(false);
            else if (usuario.equals(persistenciaLogin.getString(getString(R.string.key_senha_tecnico), getString(R.string.senha_tecnico))))
                proxActivity = Preferencia.class;
            else
            {
                // An unmatched password shows an error and starts nothing.
                showMessageRes(R.string.erro_senha_invalida);
                return;
            }

            if (proxActivity == null)
            {
                if (startRegistration() == null) // se não for necessario exibir a tela de registro, seguir para o menu
                {
                    startActivityCompat(new Intent(this, Menu.class));
                }
            }
            else
                startActivityCompat(new Intent(this, proxActivity));
        }
    }

    @Override
    public void runInBackground()
    {
        // Em seguida recuperamos uma instancia do banco de dados realizando a
        // conexão com o banco
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        // The database is opened for writing only to prepare it through the helper and is closed
        // at once. The one-second sleep keeps the logo visible at least that long.
        database.close();

        SystemClock.sleep(1000);
    }

    @Override
    public void onTaskResult(Exception e)
    {
        // The exception is ignored, so the login screen appears even if the database step failed.
        logoLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        logoLayout = findViewById(R.id.layout_exibi_logo);
        loginLayout = findViewById(R.id.layout_login);
        senhaEdit = (EditText) findViewById(R.id.edit_senha);
        entrarButton = (Button) findViewById(R.id.button_entrar);
        entrarButton.setOnClickListener(this);

        // Auto sync is turned off, and syncOrRegister gets this activity as callback with no
        // message, which leads to runInBackground and onTaskResult.
        setAutoSync(false);
        syncOrRegister(this, null);
    }
}

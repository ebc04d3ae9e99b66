/*
 * Checks the typed usuario and password with DBTools.login, stores the returned userId in the
 * USER_INFO preferences, and replaces itself with ReportListActivity.
 */
package com.jalverio.bioanalisis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalverio.bioanalisis.utils.DBTools;
import com.jalverio.bioanalisis.utils.Tools;

/**
 * The launcher: logs a local user in, stores its userId under "USER_INFO" and opens the report list.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    public void login(final View view) {
        String usuario = ((TextView) findViewById(R.id.loginUser)).getText().toString();
        String password = ((TextView) findViewById(R.id.loginPassword)).getText().toString();
        // This is checked before the database is touched, because DBTools.login creates an unknown
        // usuario with whatever password it is given.
        if (usuario.isEmpty() || password.isEmpty()) {
            new Tools().showAlert(R.string.loginTitle, R.string.loginEmpty, this);
            return;
        }
        DBTools db = new DBTools(this);
        long userId = db.login(usuario, password);
        db.close();
        // -1 means a known usuario with a different password. A failed insert of a new user also
        // returns -1 and ends here.
        if (userId < 0) {
            new Tools().showAlert(R.string.loginTitle, R.string.loginWrong, this);
            return;
        }
        getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).edit().putLong("userId", userId).commit();
        startActivity(new Intent(this, ReportListActivity.class));
        // Finishing removes the login from the back stack, so Back from the list does not return
        // to it.
        finish();
    }
}

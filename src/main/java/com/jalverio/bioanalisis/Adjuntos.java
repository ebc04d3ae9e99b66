package com.jalverio.bioanalisis;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.jalverio.bioanalisis.utils.DBTools;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the attachments of the report given in the "reportId" extra: each picture, its name and its comment.
 */
public class Adjuntos extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DBTools db = new DBTools(this);
        ArrayList<HashMap<String, String>> adjuntos = db.getAdjuntos(getIntent().getStringExtra("reportId"));
        db.close();
        // SearchReport saved each attachment's file under the attachment's id.
        for (HashMap<String, String> adjunto : adjuntos) {
            adjunto.put("imagen", getFileStreamPath(adjunto.get("id")).getPath());
        }
        setListAdapter(new SimpleAdapter(this, adjuntos, R.layout.adjunto_item,
                new String[]{"imagen", "nombre", "comment"},
                new int[]{R.id.adjuntoImagen, R.id.adjuntoNombre, R.id.adjuntoComment}));
    }
}

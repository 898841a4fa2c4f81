package app.testutil;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivono.sysmobile.R;

import org.robolectric.RuntimeEnvironment;

/** Writes the app's two preference files: the manual one (company, salesperson, printer) and the settings screens' one. */
public final class Prefs {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences.Editor editor;

    private Prefs(int file) {
        // Every put goes into this one editor; nothing is written until save().
        editor = app.getSharedPreferences(app.getString(file), Context.MODE_PRIVATE).edit();
    }

    public static Prefs manual() {
        return new Prefs(R.string.persistencia_manual);
    }

    public static Prefs auto() {
        return new Prefs(R.string.persistencia_auto);
    }

    /** Stores an Integer, Float, Boolean or String under the key's name. */
    public Prefs put(int key, Object value) {
        String name = app.getString(key);
        // Any type other than Integer, Float or Boolean is cast to String, so a Long or Double
        // throws ClassCastException.
        if (value instanceof Integer)
            editor.putInt(name, (Integer) value);
        else if (value instanceof Float)
            editor.putFloat(name, (Float) value);
        else if (value instanceof Boolean)
            editor.putBoolean(name, (Boolean) value);
        else
            editor.putString(name, (String) value);
        return this;
    }

    /** The company as the server's settings download stores it. */
    public Prefs company() {
        return put(R.string.key_razao, "COMERCIAL EXEMPLO LTDA").put(R.string.key_cnpj, "12.345.678/0001-90");
    }

    /** Salesperson 1, chosen under this name. */
    public Prefs seller(String name) {
        // The id is always 1, whatever the name.
        return put(R.string.key_id_colaborador, 1).put(R.string.key_nome_colaborador, name);
    }

    /** The printer as the printer-choice screen saves it. */
    public Prefs printer(String model, String address) {
        return put(R.string.key_name_device, model).put(R.string.key_address_device, address);
    }

    public void save() {
        // commit() writes synchronously, so the values are stored before the code under test reads
        // them.
        editor.commit();
    }
}

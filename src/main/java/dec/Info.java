/*
 * Holds one pass's results: fixed fields for the declaration's header data and a name-keyed map
 * for any other value, including lists of rows.
 */
package dec;

import java.util.HashMap;
import java.util.Map;

/**
 * The declaration's data, filled by finalizareDocument at the end of a pass.
 */
public class Info {
    public String _tipPerioada;
    public String _an;
    public String _luna;
    public String _perioada;
    public String _rec;
    public String _cif;
    public String _adresa;
    public String _sumaControl;
    public String _telefon;
    public String _fax;
    public String _mail;
    public String _numeDeclar;
    public String _functieDeclar;
    public int _indexOfPair;

    /**
     * setValue replaces an earlier value under the same name; getValue returns null for an unknown
     * name.
     */
    private final Map<String, Object> _values = new HashMap<>();

    public void setValue(String name, Object value) {
        _values.put(name, value);
    }

    public Object getValue(String name) {
        return _values.get(name);
    }
}

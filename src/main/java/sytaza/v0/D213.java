/*
 * Checks the root declaration tag: checkTag reads each attribute in a fixed order through the
 * validator, keeping the raw string, a converted value from the validator's last-value fields and
 * the validator's OK flag, and aggregation then applies cross-field rules and reports failures
 * with addError. DateTeren children add their valoare to sumValoare, which aggregation compares
 * with bazaImpozit. initialization resets every field so one instance can be reused for the next
 * record.
 */
package sytaza.v0;

import dec.DECConst;

import java.util.Date;

/**
 * metode de verificare ale tagului: D213
 */
public class D213 extends DataObjectRoot {
    public static final int ID_INT_D213 = 0;
    public static final int TAG_COUNT = 1;

    /**
     * Running total of the valoare of the DateTeren children, written by their aggregation and
     * reset to 0 in initialization.
     */
    double sumValoare;
    /**
     * Each attribute keeps its text as read, an optional converted value ending in _f, and an _ok
     * flag copied from the validator right after the read.
     */
    String _d_rec; long _d_rec_f;                   boolean _d_rec_ok;
    String _index_init; long _index_init_f;         boolean _index_init_ok;
    String _cifContribuabil;                        boolean _cifContribuabil_ok;
    String _an; long _an_f;                         boolean _an_ok;
    String _luna; long _luna_f;                     boolean _luna_ok;

    String _numeContribuabil;                       boolean _numeContribuabil_ok;
    String _adresaContribuabil;                     boolean _adresaContribuabil_ok;
    String _totalPlata_A; long _totalPlata_A_f;     boolean _totalPlata_A_ok;
    String _taraRezidenta; long _taraRezidenta_f;   boolean _taraRezidenta_ok;
    String _actInstrainare;                         boolean _actInstrainare_ok;
    String _dataAct; Date _dataAct_f;               boolean _dataAct_ok;
    String _bazaImpozit; double _bazaImpozit_f;     boolean _bazaImpozit_ok;
    String _telC;                                   boolean _telC_ok;
    String _faxC;                                   boolean _faxC_ok;
    String _emailC;                                 boolean _emailC_ok;
    String _denR;                                   boolean _denR_ok;
    String _cifR;                                   boolean _cifR_ok;
    String _adresaR;                                boolean _adresaR_ok;
    String _telR;                                   boolean _telR_ok;
    String _faxR;                                   boolean _faxR_ok;
    String _emailR;                                 boolean _emailR_ok;
    String _numeD;                                  boolean _numeD_ok;
    String _functieD;                               boolean _functieD_ok;
    private double _valoare;

    public D213(ValidatorImpl validator, DataObjectRoot parent) {
        super(validator, parent, TAG_COUNT);
    }

    /**
     * Values are copied right after each call because _integerValue, _dateValue, _realValue and
     * _attributeOK are validator fields read immediately after the call that set them.
     */
    public void checkTag (int codTag) {
        // Hands the list stored for this tag slot to the validator before any attribute is read;
        // the slot holds null until the first endValidation stores a list.
        startValidation(codTag);
        _d_rec = _validator.nextAttributeInInterval( 0l, 1l, "d_rec", 0, 1, 1 );
        _d_rec_f = _validator._integerValue; _d_rec_ok = _validator._attributeOK;

        _index_init = _validator.nextAttribute("index_init", 20, 4, 0);
        _index_init_ok = _validator._attributeOK;

        _cifContribuabil = _validator.nextAttributeAsCif("cifContribuabil", 1);
        _cifContribuabil_ok = _validator._attributeOK;
        // The bounds passed here are 2023 to 2100 for the year and 1 to 12 for the month.
        _an = _validator.nextAttributeInInterval( 2023l, 2100l, "an", 0, 1, 1 );
        _an_f = _validator._integerValue; _an_ok = _validator._attributeOK;
        _luna = _validator.nextAttributeInInterval( 1l, 12l, "luna", 0, 1, 1 );
        _luna_f = _validator._integerValue; _luna_ok = _validator._attributeOK;
        // With _extractValuesFlag set to 1, only the first five attributes are read and the method
        // returns before endValidation, so the stored attribute list for this slot is left
        // unchanged.
        if ( _validator._extractValuesFlag == 1 ) return;

        _numeContribuabil = _validator.nextAttribute("numeContribuabil", 75, 4, 1);
        _numeContribuabil_ok = _validator._attributeOK;
        _adresaContribuabil = _validator.nextAttribute("adresaContribuabil", 1000, 4, 0);
        _adresaContribuabil_ok = _validator._attributeOK;
        _totalPlata_A = _validator.nextAttributeInInterval( DECConst.LONG_0, DECConst.LONG_15, "totalPlata_A", 0, 1, 1 );
        _totalPlata_A_f = _validator._integerValue; _totalPlata_A_ok = _validator._attributeOK;
        // taraRezidenta is checked against the _nomenTari list from _params.
        _taraRezidenta = _validator.nextAttributeInList( _params._nomenTari, "taraRezidenta", 3, 4, 0 );
        _taraRezidenta_ok = _validator._attributeOK;
        _actInstrainare = _validator.nextAttribute("actInstrainare", 250, 4, 1);
        _actInstrainare_ok = _validator._attributeOK;
        _dataAct = _validator.nextAttribute("dataAct", 0, 3, 1);
        _dataAct_f = _validator._dateValue;_dataAct_ok = _validator._attributeOK;
        _bazaImpozit = _validator.nextAttributeDblPattern( 0.0, null, 15, 2,"bazaImpozit", 1 );
        _bazaImpozit_f = _validator._realValue;_bazaImpozit_ok = _validator._attributeOK;
        _telC = _validator.nextAttribute("telC", 15, 4, 0);
        _telC_ok = _validator._attributeOK;
        _faxC = _validator.nextAttribute("faxC", 15, 4, 0);
        _faxC_ok = _validator._attributeOK;
        _emailC = _validator.nextAttributeEmail( "emailC",200, 0);
        _emailC_ok = _validator._attributeOK;
        _denR = _validator.nextAttribute("denR", 75, 4, 0);
        _denR_ok = _validator._attributeOK;
        _cifR = _validator.nextAttributeAsCif("cifR", 0);
        _cifR_ok = _validator._attributeOK;
        _adresaR = _validator.nextAttribute("adresaR", 1000, 4, 0);
        _adresaR_ok = _validator._attributeOK;
        _telR = _validator.nextAttribute("telR", 15, 4, 0);
        _telR_ok = _validator._attributeOK;
        _faxR = _validator.nextAttribute("faxR", 15, 4, 0);
        _faxR_ok = _validator._attributeOK;
        _emailR = _validator.nextAttributeEmail( "emailR", 200, 0);
        _emailR_ok = _validator._attributeOK;
        _numeD = _validator.nextAttribute("numeD", 75, 4, 1);
        _numeD_ok = _validator._attributeOK;
        _functieD = _validator.nextAttribute("functieD", 50, 4, 1);
        _functieD_ok = _validator._attributeOK;
        // Stores the finished attribute list back into the slot only when the validator returns
        // one.
        endValidation(codTag);
    }

    /**
     * Cross-field rules run after checkTag; each failed rule adds one error with its rule code,
     * and the later rules still run.
     */
    public void aggregation ( int codTag ) {
        // index_init must be present exactly when d_rec is 1: for example, d_rec 1 with no
        // index_init, or d_rec 0 with one, both raise R1.1.
        if ( ( _index_init != null && _d_rec_f != 1 ) || (_index_init == null && _d_rec_f == 1) )
            _validator.addError( 1, "R1.1", "",
                    _validator.fillParams("index (@0@) trebuie completat daca si numai daca d_rec (@1@) este 1", new Object[]{ _index_init, _d_rec} ) );

        // The control sum read as totalPlata_A must be exactly 0; any other value raises R7.
        if ( _totalPlata_A_f != 0 )
            _validator.addError( 1, "R7", "",
                    _validator.fillParams("Suma de control (@0@) trebuie sa fie 0", new Object[]{ Long.toString( _totalPlata_A_f ) } ) );

        // When checkNIF returns 0 for the taxpayer code, taraRezidenta becomes required and its
        // absence raises R8.
        if ((_validator.checkNIF(_cifContribuabil) == 0) && (_taraRezidenta == null) ) {
            _validator.addError(1, "R8", "",
                    _validator.fillParams("Daca cifContribuabil (@0@) este un NIF atunci taraRezidenta  (@1@) trebuie sa fie completat", new Object[]{_cifContribuabil, _taraRezidenta}));
        }

        if ( _bazaImpozit_f <= 0 )
            _validator.addError( 1, "R11.1", "",
                    _validator.fillParams("bazaImpozit (@0@)  trebuie sa fie mai mare ca 0", new Object[]{ _bazaImpozit} ) );
        // comparatie la 2 zecimale, pentru a evita erorile de rotunjire ale sumei
        if ( Math.round( _bazaImpozit_f * 100 ) != Math.round( sumValoare * 100 ) )
            _validator.addError( 1, "R11.2", "",
                    _validator.fillParams("bazaImpozit (@0@) trebuie sa fie egal cu suma tuturor valorilor (@1@)", new Object[]{ _bazaImpozit, String.valueOf( sumValoare) } ) );
    }

    /**
     * Resets all attribute fields to null, 0 or false and sumValoare to 0.0; it must run before
     * each record so that values and the sum from the previous record do not leak into its checks.
     */
    public void initialization () {
        sumValoare  = 0.0;

        _d_rec  = null;         _d_rec_f = 0;               _d_rec_ok = false;
        _index_init  = null;    _index_init_f = 0;          _index_init_ok = false;
        _cifContribuabil  = null;                           _cifContribuabil_ok = false;
        _an  = null;            _an_f = 0;                  _an_ok = false;
        _luna  = null;          _luna_f = 0;                _luna_ok = false;
        _numeContribuabil  = null;                          _numeContribuabil_ok = false;
        _adresaContribuabil  = null;                        _adresaContribuabil_ok = false;
        _totalPlata_A  = null;  _totalPlata_A_f = 0;        _totalPlata_A_ok = false;
        _taraRezidenta  = null; _taraRezidenta_f = 0;       _taraRezidenta_ok = false;
        _actInstrainare  = null;                            _actInstrainare_ok = false;
        _dataAct  = null;       _dataAct_f = null;          _dataAct_ok = false;
        _bazaImpozit  = null;   _bazaImpozit_f = 0;         _bazaImpozit_ok = false;
        _telC  = null;                                      _telC_ok = false;
        _faxC  = null;                                      _faxC_ok = false;
        _emailC  = null;                                    _emailC_ok = false;
        _denR  = null;                                      _denR_ok = false;
        _cifR  = null;                                      _cifR_ok = false;
        _adresaR  = null;                                   _adresaR_ok = false;
        _telR  = null;                                      _telR_ok = false;
        _faxR  = null;                                      _faxR_ok = false;
        _emailR  = null;                                    _emailR_ok = false;
        _numeD  = null;                                     _numeD_ok = false;
        _functieD  = null;                                      _functieD_ok = false;
    }
}

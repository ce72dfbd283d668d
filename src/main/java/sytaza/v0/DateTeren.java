/*
 * Checks one land-data tag: checkTag reads judet against the _listaCodJud list, uat and cifUat
 * within DECConst bounds, and valoare as a decimal, copying each value and OK flag from the
 * validator. aggregation then adds valoare to the parent D213's running sum and flags non-positive
 * values.
 */
package sytaza.v0;

import dec.DECConst;

/**
 * metode de verificare ale tagului: dateTeren
 */
public class DateTeren extends DataObjectRoot {
    public static final int ID_INT_DATETEREN = 0;
    public static final int TAG_COUNT = 1;

    String _judet; long _judet_f;     boolean _judet_ok;
    String _uat; long _uat_f;         boolean _uat_ok;
    String _cifUat; long _cifUat_f;   boolean _cifUat_ok;
    String _valoare;double _valoare_f;boolean _valoare_ok;

    public DateTeren(ValidatorImpl validator, DataObjectRoot parent) {
        super(validator, parent, TAG_COUNT);
    }

    public void checkTag (int codTag) {
        startValidation(codTag);
        _judet = _validator.nextAttributeInList( _params._listaCodJud, "judet", 0, 1, 1 );
        _judet_f = _validator._integerValue; _judet_ok = _validator._attributeOK;

        _uat = _validator.nextAttributeInInterval( DECConst.LONG_0, DECConst.LONG_3, "uat", 0, 1, 1 );
        _uat_f = _validator._integerValue; _uat_ok = _validator._attributeOK;

        _cifUat = _validator.nextAttributeInInterval( DECConst.LONG_0, DECConst.LONG_10, "cifUat", 0, 1, 1 );
        _cifUat_f = _validator._integerValue; _cifUat_ok = _validator._attributeOK;

        _valoare = _validator.nextAttributeDblPattern( 0.0, null, 15, 2,"valoare", 1 );
        _valoare_f = _validator._realValue;_valoare_ok = _validator._attributeOK;

        endValidation(codTag);
    }

    public void aggregation ( int codTag ) {
        // The parent must be a D213, or this cast throws ClassCastException.
        D213 d213 = (D213) _parent;
        // The value is added before the sign check, so zero or negative amounts still count toward
        // the sum that is compared with bazaImpozit.
        d213.sumValoare += _valoare_f;

        if ( _valoare_f <= 0 )
            _validator.addError( 1, "R28", "",
                    _validator.fillParams("valoare (@0@) trebuie sa fie mai mare ca 0", new Object[]{ _valoare} ) );
    }

    /**
     * Clears the fields before each record so an earlier tag's values do not carry over.
     */
    public void initialization () {
        _judet  = null;         _judet_f = 0;               _judet_ok = false;
        _uat  = null;           _uat_f = 0;                 _uat_ok = false;
        _cifUat  = null;        _cifUat_f = 0;              _cifUat_ok = false;
        _valoare  = null;       _valoare_f = 0.0;           _valoare_ok = false;
    }
}

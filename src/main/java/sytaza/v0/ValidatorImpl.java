/*
 * Validates a D213 declaration tag by tag. The constructor registers two tags and their ordering
 * table with the base class. Start and end callbacks then drive one D213 object and one DateTeren
 * child object, and finalizareDocument copies the collected values into an Info. Without a
 * database access object, each closed dateTeren is snapshotted into a CloneDateTeren with a
 * sequential id and collected for Info. Once getDbAccess has run, start tags call the insert
 * methods when _writeDB is set.
 */
package sytaza.v0;

import dec.DECDbAccessRoot;
import dec.DECTag;
import dec.DECValidatorRoot;
import dec.Info;

import java.util.ArrayList;
import java.util.List;

public class ValidatorImpl extends DECValidatorRoot
{
  static final int ID_D213 = 0;
  static final int ID_DATETEREN = 1;

  static final String DEC_NAMESPACE = "mfp:anaf:dgti:d213:declaratie:v1";
  private static DECTag[] _taguri =
  {
    new DECTag("D213", ID_D213, 1, 1, true),
    new DECTag("dateTeren", ID_DATETEREN, 1, -1, false),
  };

  private static long[] _tabelPrecedenta = 
  {
/* 0 */    start(ID_D213),
/* 1 */    startStart(ID_DATETEREN, ID_D213),
/* 2 */    startEnd(ID_DATETEREN, ID_DATETEREN),
/* 3 */    endEnd(ID_D213, ID_DATETEREN),
/* 4 */    endStart(ID_DATETEREN, ID_DATETEREN),
  };

  public ValidatorImpl()
  {
    init(_taguri, _tabelPrecedenta,  DEC_NAMESPACE);
  }

  private DbAccessImpl _dbObj = null;

  // elemente globale clase
  D213 _D213 = null;
  DateTeren _dateTeren = null;
  int _cntDateTeren;

  long _idClone;
  long _idDateTeren;
  List _colDateTeren = new ArrayList();

  /**
   * apelata la inceputul derularii
   */
  public void initializareDocument()
  {
    // The first call builds the objects, with D213 as DateTeren's parent. Later calls reuse them
    // through setParams, so one validator can process several documents.
    if (_D213 == null)
    {
      _D213 = new D213(this, null);
      _dateTeren = new DateTeren(this, _D213);
    }
    else
    {
      _D213.setParams();
      _dateTeren.setParams();
    }
  }

  /**
   * apelata la terminare 
   */
  public void finalizareDocument(Info info)
  {
    // Info is filled only when no database object exists. The month value is written to both _luna
    // and _perioada.
    if (_dbObj != null)
      return;
    info._tipPerioada = "L";
    info._an = adjustString(_D213._an);
    info._luna = adjustString(_D213._luna);
    info._perioada = adjustString(_D213._luna);

    // With the extract flag nonzero, only the period fields above are filled.
    if (_extractValuesFlag != 0)
      return;

    info._rec = adjustString(_D213._d_rec);
    info._cif = adjustString(_D213._cifContribuabil);
    info._adresa = adjustString(_D213._adresaContribuabil);
    info._sumaControl = adjustString(_D213._totalPlata_A);
    info._telefon = adjustString(_D213._telC);
    info._fax = adjustString(_D213._faxC);
    info._mail = adjustString(_D213._emailC);
    info._numeDeclar = adjustString(_D213._numeD);
    info._functieDeclar = adjustString(_D213._functieD);

    info.setValue("index_init", adjustString(_D213._index_init));
    info.setValue("numeContribuabil", adjustString(_D213._numeContribuabil));
    info.setValue("taraRezidenta", adjustString(_D213._taraRezidenta));
    info.setValue("actInstrainare", adjustString(_D213._actInstrainare));
    info.setValue("dataAct", adjustString(_D213._dataAct));
    info.setValue("bazaImpozit", adjustString(_D213._bazaImpozit));
    info.setValue("denR", adjustString(_D213._denR));
    info.setValue("cifR", adjustString(_D213._cifR));
    info.setValue("adresaR", adjustString(_D213._adresaR));
    info.setValue("telR", adjustString(_D213._telR));
    info.setValue("faxR", adjustString(_D213._faxR));
    info.setValue("emailR", adjustString(_D213._emailR));
    info.setValue("DateTeren", _colDateTeren);
  }

  /**
   * accesul la baza de date
   */
  protected DECDbAccessRoot getDbAccess()
  {
    // Each call replaces _dbObj. After that, dateTeren snapshots are no longer collected and
    // finalizareDocument leaves Info untouched.
    _dbObj = new DbAccessImpl();
    return _dbObj;
  }

  /* (non-Javadoc)
   * @see dec.DECValidatorRoot#validareStartTag(int)
   */
  public int validareStartTag(int tagId)
  {
    switch (tagId)
    {
      case ID_D213:
        // Ids restart for each document. The first dateTeren gets id 1 and _idClone becomes 2.
        if (_dbObj == null && _extractValuesFlag == 0)
        {
          _idClone = 1;
          _idDateTeren = _idClone++;
          _colDateTeren.clear();
        }
        _cntDateTeren = 0;
        _D213.initialization();
        _D213.checkTag(tagId);
        // Flag value 1 becomes 2 at the root start tag.
        if (_extractValuesFlag == 1)
          _extractValuesFlag = 2;
        // Relies on getDbAccess having set _dbObj whenever _writeDB is true.
        if (_writeDB == true)
          _dbObj.insertD213(_D213);
        break;
      case ID_DATETEREN:
        _dateTeren.initialization();
        // The check uses DateTeren's own internal id rather than the tag id from this class.
        _dateTeren.checkTag(DateTeren.ID_INT_DATETEREN);
        if ( _writeDB == true)
          _dbObj.insertDateTeren(_dateTeren);

        break;
    }
    return (0);
  }

  /* (non-Javadoc)
   * @see dec.DECValidatorRoot#validareEndTag(int)
   */
  public int validareEndTag(int tagId)
  {
    switch (tagId)
    {
      case ID_D213:
        _D213.aggregation(tagId);
        break;
      case ID_DATETEREN:
        _dateTeren.aggregation(DateTeren.ID_INT_DATETEREN);
        // Example: closing the first dateTeren stores a clone with id 1. _idDateTeren then becomes
        // 2 and _idClone becomes 3. The parent id is always 0.
        if (_dbObj == null)
        {
          _colDateTeren.add(new CloneDateTeren(_dateTeren,_idDateTeren, 0));
          _idDateTeren = _idClone++;
        }
        _cntDateTeren++;
        break;
    }
    return (0);
  }

  /* (non-Javadoc)
   * @see dec.DECValidatorRoot#endDeclaratie(int)
   */
  protected void endDeclaratie(int state)
  {
    // Requires _dbObj, so it assumes getDbAccess was called earlier.
    _dbObj.endDeclaratie(state);
  }


  /**
   * The snapshot copies the four string fields, so later reuse of the single DateTeren object does
   * not change entries already in the list.
   */
  public static class CloneDateTeren
  {
    long __id = 0;
    long __idParinte = 0;
    String _judet;
    String _uat;
    String _cifUat;
    String _valoare;
    public CloneDateTeren(DateTeren obj, long id, long idParinte)
    {
      __id = id;
      __idParinte = idParinte;
      _judet = obj._judet;
      _uat = obj._uat;
      _cifUat = obj._cifUat;
      _valoare = obj._valoare;
    }
  }

}

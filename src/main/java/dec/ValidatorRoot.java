package dec;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.io.IOException;
import java.sql.Connection;
import java.util.List;

/**
 * The facade a caller uses: picks the validator and the nomenclature pair of the declaration's period from
 * the version table, validates a document and writes its errors.
 */
public class ValidatorRoot {
    private String _name;
    private String[][] _versions;
    private DECValidatorRoot[] _validators;
    private Info _info;

    /**
     * Each row of the table is "period label n m date": from period yyyy-MM on, the package's
     * v&lt;n&gt;.ValidatorImpl validates with parameters.Parameters_v&lt;m&gt;.
     */
    public void initialize(String name, String[] dateVersionTable) {
        _name = name;
        _versions = new String[dateVersionTable.length][];
        for (int i = 0; i < dateVersionTable.length; i++)
            _versions[i] = dateVersionTable[i].trim().split("\\s+");
        _validators = new DECValidatorRoot[dateVersionTable.length];
    }

    public int parseDocument(String file, String errFile, int an, int luna, String tipPerioada) {
        return parseDocument(file, errFile, an, luna, tipPerioada, null);
    }

    /**
     * Reads the declaration's period first, then validates it with the version of that period (or of an
     * and luna, where the document gives none); with a connection, the declaration is also loaded.
     * Returns the number of errors.
     */
    public int parseDocument(String file, String errFile, int an, int luna, String tipPerioada,
                             Connection connection) {
        DECValidatorRoot extractor = validator(an, luna);
        extractor._writeDB = false;
        extractor.runPass(file, 1);

        DECValidatorRoot validator = validator(number(extractor._info._an, an), number(extractor._info._luna, luna));
        validator._writeDB = false;
        String dbError = null;
        if (connection != null) {
            dbError = validator.getDbAccess().connectDB(connection);
            validator._writeDB = dbError == null;
        }
        validator.runPass(file, 0);
        if (dbError != null)
            validator.addError(1, "BD", "", validator.fillParams("Declaratia nu poate fi incarcata: @0@",
                    new Object[]{dbError}));
        if (validator._writeDB)
            validator.endDeclaratie(validator._errors.size());
        _info = validator._info;
        write(errFile, validator._errors);
        return validator._errors.size();
    }

    public Info getInfo() {
        return _info;
    }

    /**
     * The validator of the last row whose period is not after an-luna (the first row for an earlier
     * period), made once and kept.
     */
    private DECValidatorRoot validator(int an, int luna) {
        String period = String.format("%04d-%02d", an, luna);
        int row = 0;
        for (int i = 0; i < _versions.length; i++)
            if (_versions[i][0].compareTo(period) <= 0)
                row = i;
        if (_validators[row] == null) {
            String prefix = getClass().getPackage().getName();
            try {
                DECValidatorRoot validator = (DECValidatorRoot) Class.forName(prefix + ".v" + _versions[row][2]
                        + ".ValidatorImpl").getDeclaredConstructor().newInstance();
                validator._params = Class.forName(prefix + ".parameters.Parameters_v" + _versions[row][3])
                        .getDeclaredConstructor().newInstance();
                validator._indexOfPair = Integer.parseInt(_versions[row][3]);
                _validators[row] = validator;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Versiunea " + _versions[row][1] + " a declaratiei " + _name
                        + " nu poate fi incarcata", e);
            }
        }
        return _validators[row];
    }

    private static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static void write(String errFile, List<String> errors) {
        try {
            Files.write(Path.of(errFile), errors, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogTrace.log("fisierul de erori " + errFile + " nu poate fi scris: " + e, 2);
        }
    }
}

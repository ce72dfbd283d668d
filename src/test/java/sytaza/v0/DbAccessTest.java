/*
 * Loads declarations through the public Validator into a live database and checks the rows
 * written, that a declaration with errors leaves none, and that failed database calls come back as
 * text and as a BD error line. Each test gets its own connection and starts from empty tables.
 */
package sytaza.v0;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sytaza.Validator;

/** Needs the PostgreSQL that test.sh starts and hands over as d213.db.url. */
class DbAccessTest {
    @TempDir
    Path dir;
    Connection connection;

    @BeforeEach
    void connect() throws SQLException {
        String url = System.getProperty("d213.db.url");
        assertNotNull(url, "d213.db.url is not set: run ./test.sh");
        connection = DriverManager.getConnection(url);
        try (Statement statement = connection.createStatement()) {
            // CASCADE also empties tables referencing declaratie, so each test starts with no
            // rows.
            statement.execute("TRUNCATE d213_loader.declaratie CASCADE");
        }
    }

    @AfterEach
    void close() throws SQLException {
        connection.close();
    }

    /**
     * Collects the first column of each result row as text.
     */
    List<String> rows(String query) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(query)) {
            while (result.next())
                rows.add(result.getString(1));
        }
        return rows;
    }

    int load(String xml, Connection to) throws Exception {
        String file = Files.writeString(dir.resolve("D213.xml"), xml).toString();
        // Period 2025-03 matches the declaration's own an and luna; the error file is written next
        // to the XML.
        return new Validator().parseDocument(file, file + ".txt", 2025, 3, "L", to);
    }

    @Test
    void validDeclarationIsLoadedWithItsDateTeren() throws Exception {
        assertEquals(0, load(ValidatorTest.VALID, connection));
        assertEquals(List.of("12345674 2025 3 300.50 Pop Ion incarcata"),
                rows("SELECT concat_ws(' ', cif_contribuabil, an, luna, baza_impozit, nume_d, stare)"
                        + " FROM d213_loader.declaratie"));
        assertEquals(List.of("12 1 4267117 100.25", "40 2 4267117 200.25"),
                rows("SELECT concat_ws(' ', t.judet, t.uat, t.cif_uat, t.valoare) FROM d213_loader.date_teren t"
                        + " JOIN d213_loader.declaratie d ON d.id = t.id_declaratie ORDER BY t.id"));
    }

    @Test
    void declarationWithErrorsLeavesNoRows() throws Exception {
        // One valoare set to 0 and the base set to the remaining 200.25 leave exactly one error,
        // R28, so no row may be kept.
        assertEquals(1, load(ValidatorTest.VALID.replace("100.25", "0").replace("300.50", "200.25"), connection));
        assertEquals(List.of("0 0"), rows("SELECT (SELECT count(*) FROM d213_loader.declaratie) || ' '"
                + " || (SELECT count(*) FROM d213_loader.date_teren)"));
    }

    @Test
    void failedCallsComeBackAsMessages() throws Exception {
        DbAccessImpl db = new DbAccessImpl();
        assertEquals(null, db.connectDB(connection));
        // Closing after connectDB makes the next call fail; its message is returned, not thrown.
        connection.close();
        assertTrue(db.endDeclaratie(0).contains("closed"));

        // The closed connection fails connectDB, which adds one BD error and turns writing off.
        assertEquals(1, load(ValidatorTest.VALID, connection));
        String errors = Files.readString(dir.resolve("D213.xml.txt"));
        assertTrue(errors.startsWith("BD: Declaratia nu poate fi incarcata: ") && errors.contains("closed"), errors);
    }
}

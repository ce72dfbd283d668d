/*
 * Runs the validator end to end through files: each case writes an XML declaration to a temporary
 * directory, runs parseDocument and compares the lines of the error file. VALID is a correct
 * declaration from which the cases derive faulty ones by string replacement. They cover reuse of
 * one validator, choice of version by period, the business rules, tag order and namespace,
 * attribute checks, and missing or broken files.
 */
package sytaza.v0;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dec.Info;
import dec.ValidatorRoot;
import sytaza.Validator;

class ValidatorTest {
    /**
     * Replacements in the cases rely on each value occurring once, so 12345674 or 300.50 can be
     * swapped without touching anything else.
     */
    static final String D213 = "d_rec=\"0\" cifContribuabil=\"12345674\" an=\"2025\" luna=\"3\""
            + " numeContribuabil=\"SC Exemplu SRL\" adresaContribuabil=\"Str. Lunga 1\" totalPlata_A=\"0\""
            + " actInstrainare=\"Contract 12\" dataAct=\"10.03.2025\" bazaImpozit=\"300.50\""
            + " emailC=\"office@exemplu.ro\" numeD=\"Pop Ion\" functieD=\"Administrator\"";
    static final String TEREN_1 = "<dateTeren judet=\"12\" uat=\"1\" cifUat=\"4267117\" valoare=\"100.25\"/>";
    static final String TEREN_2 = "<dateTeren judet=\"40\" uat=\"2\" cifUat=\"4267117\" valoare=\"200.25\"/>";
    /**
     * The two rows add up to the base: 100.25 + 200.25 = 300.50, so R11.2 holds.
     */
    static final String VALID = document(D213, TEREN_1 + TEREN_2);

    @TempDir
    Path dir;

    static String document(String attributes, String body) {
        // Only the default namespace is declared, so every tag falls in it.
        return "<D213 xmlns=\"mfp:anaf:dgti:d213:declaratie:v1\" " + attributes + ">" + body + "</D213>";
    }

    String write(String name, String xml) throws IOException {
        return Files.writeString(dir.resolve(name), xml).toString();
    }

    /** Validates xml with validator and returns the error file's lines, checking their number. */
    List<String> errors(ValidatorRoot validator, String xml) throws IOException {
        String file = write("D213.xml", xml);
        // 2022-07 is only the fallback period; the document's own an and luna pick the version for
        // the full pass.
        int count = validator.parseDocument(file, file + ".txt", 2022, 7, "L");
        List<String> lines = Files.readAllLines(Path.of(file + ".txt"));
        // The returned count must equal the number of lines written.
        assertEquals(lines.size(), count, lines.toString());
        return lines;
    }

    List<String> errors(String xml) throws IOException {
        return errors(new Validator(), xml);
    }

    void assertError(String expected, String xml) throws IOException {
        List<String> lines = errors(xml);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith(expected)), expected + " not in " + lines);
    }

    @Test
    void mainValidatesTheFileOfItsFirstArgument() throws IOException {
        String file = write("D213.xml", VALID);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // With one argument, main must print rezultat:0 and leave an empty error file next to
            // the input.
            Validator.main(new String[]{file});
        } finally {
            System.setOut(out);
        }
        assertEquals("rezultat:0", printed.toString().trim());
        assertEquals(List.of(), Files.readAllLines(Path.of(file + ".txt")));
    }

    @Test
    void oneValidatorValidatesDocumentsInTurnAndKeepsTheirData() throws IOException {
        Validator validator = new Validator();
        // The first file is error-free, and getInfo then exposes what finalizareDocument
        // collected.
        assertEquals(List.of(), errors(validator, VALID));

        Info info = validator.getInfo();
        assertEquals("2025", info._an);
        assertEquals("3", info._perioada);
        assertEquals("12345674", info._cif);
        assertEquals("office@exemplu.ro", info._mail);
        assertEquals("Pop Ion", info._numeDeclar);
        assertEquals("300.50", info.getValue("bazaImpozit"));
        List<?> rows = (List<?>) info.getValue("DateTeren");
        assertEquals(2, rows.size());
        ValidatorImpl.CloneDateTeren second = (ValidatorImpl.CloneDateTeren) rows.get(1);
        assertEquals("40", second._judet);
        assertEquals("200.25", second._valoare);
        // Rows keep their position in __id; the second row carries 2.
        assertEquals(2, second.__id);

        // Period 2025-04 with a single row, whose 100.25 now equals the base.
        String other = document(D213.replace("luna=\"3\"", "luna=\"4\"").replace("300.50", "100.25"), TEREN_1);
        assertEquals(List.of(), errors(validator, other));
        assertEquals("4", validator.getInfo()._luna);
        assertEquals(1, ((List<?>) validator.getInfo().getValue("DateTeren")).size());
        // A third file on the same instance reports only its own R7 error, since each pass clears
        // the earlier errors.
        assertEquals(List.of("R7: Suma de control (9) trebuie sa fie 0"),
                errors(validator, VALID.replace("totalPlata_A=\"0\"", "totalPlata_A=\"9\"")));
    }

    @Test
    void versionTableRowFollowsTheDocumentsPeriod() throws IOException {
        ValidatorRoot versions = new Validator();
        // Rows read period, label, package number and parameters number: from 2025-01 version A
        // uses v0 with Parameters_v0, from 2026-01 version B asks for v9.
        versions.initialize("d213", new String[]{"2025-01 A 0 0 x", "2026-01 B 9 0 x"});
        assertEquals(List.of(), errors(versions, VALID));
        IllegalStateException missing = assertThrows(IllegalStateException.class,
                () -> errors(versions, VALID.replace("an=\"2025\"", "an=\"2026\"")));
        assertTrue(missing.getMessage().contains("Versiunea B"), missing.getMessage());
    }

    @Test
    void rules() throws IOException {
        // R1.1 ties index_init to d_rec: d_rec 1 without it fails, d_rec 0 with it fails, d_rec 1
        // with it passes.
        assertError("R1.1:", VALID.replace("d_rec=\"0\"", "d_rec=\"1\""));
        assertError("R1.1:", VALID.replace("d_rec=\"0\"", "d_rec=\"0\" index_init=\"7\""));
        assertEquals(List.of(), errors(VALID.replace("d_rec=\"0\"", "d_rec=\"1\" index_init=\"7\"")));
        assertError("R7:", VALID.replace("totalPlata_A=\"0\"", "totalPlata_A=\"1\""));
        // A thirteen-digit code beginning with 8 passes the code check but R8 then requires
        // taraRezidenta.
        String nif = VALID.replace("12345674", "8000000000013");
        assertError("R8:", nif);
        assertEquals(List.of(), errors(nif.replace("d_rec", "taraRezidenta=\"040\" d_rec")));
        // A base of 0 breaks both R11.1 and R11.2; the sum of the rows prints as 300.5.
        assertEquals(List.of("R11.1: bazaImpozit (0)  trebuie sa fie mai mare ca 0",
                        "R11.2: bazaImpozit (0) trebuie sa fie egal cu suma tuturor valorilor (300.5)"),
                errors(VALID.replace("300.50", "0")));
        assertEquals(List.of("R11.2: bazaImpozit (300.50) trebuie sa fie egal cu suma tuturor valorilor (100.25)"),
                errors(document(D213, TEREN_1)));
        // A zero row value breaks R28, and the base no longer matches the remaining 200.25.
        assertEquals(List.of("R28: valoare (0) trebuie sa fie mai mare ca 0",
                        "R11.2: bazaImpozit (300.50) trebuie sa fie egal cu suma tuturor valorilor (200.25)"),
                errors(VALID.replace("100.25", "0")));
    }

    @Test
    void tagOrderOccurrencesAndNamespace() throws IOException {
        // With no body, D213 closing right after opening is not an allowed pair, the sum is 0.0,
        // and the missing dateTeren is reported last, at the end of the document.
        assertEquals(List.of("TAG: Tagul D213 nu se poate incheia in aceasta pozitie",
                        "R11.2: bazaImpozit (300.50) trebuie sa fie egal cu suma tuturor valorilor (0.0)",
                        "TAG: Tagul dateTeren trebuie sa apara de cel putin 1 ori"),
                errors(document(D213, "")));
        // A dateTeren nested in another is out of order both when opening and when closing; only
        // the first two lines are compared.
        assertEquals(List.of("TAG: Tagul dateTeren nu poate incepe in aceasta pozitie",
                        "TAG: Tagul dateTeren nu se poate incheia in aceasta pozitie"),
                errors(document(D213, "<dateTeren judet=\"12\" uat=\"1\" cifUat=\"4267117\" valoare=\"100.25\">"
                        + TEREN_2 + "</dateTeren>")).subList(0, 2));
        // An unknown tag gives one line only; it is skipped in the order checks, so D213 still
        // closes after a dateTeren.
        assertEquals(List.of("TAG: Tagul nota nu este cunoscut"), errors(VALID.replace("</D213>", "<nota/></D213>")));
        // The prefix binds D213 to another namespace; the message quotes the qualified name.
        assertEquals(List.of("TAG: Tagul d:D213 nu este in spatiul de nume mfp:anaf:dgti:d213:declaratie:v1"),
                errors(VALID.replace("<D213 xmlns=\"mfp:anaf:dgti:d213:declaratie:v1\"",
                        "<d:D213 xmlns:d=\"mfp:anaf:dgti:d213:declaratie:v2\" xmlns=\"mfp:anaf:dgti:d213:declaratie:v1\"")
                        .replace("</D213>", "</d:D213>")));
    }

    @Test
    void attributeChecks() throws IOException {
        // An attribute no reader asked for is rejected by finalizeAttribCheck.
        assertEquals(List.of("ATRIBUT: Atributul culoare nu este permis in tagul dateTeren"),
                errors(VALID.replace("valoare=\"100.25\"", "valoare=\"100.25\" culoare=\"rosu\"")));
        // An empty value counts as absent for a required attribute.
        assertEquals(List.of("ATRIBUT: Atributul numeD () din tagul D213 este obligatoriu"),
                errors(VALID.replace("numeD=\"Pop Ion\"", "numeD=\"\"")));
        assertEquals(List.of("ATRIBUT: Atributul luna (13) din tagul D213 nu este in intervalul 1 - 12"),
                errors(VALID.replace("luna=\"3\"", "luna=\"13\"")));
        assertError("ATRIBUT: Atributul an (2025a) din tagul D213 nu este un numar intreg",
                VALID.replace("an=\"2025\"", "an=\"2025a\""));
        assertEquals(List.of("ATRIBUT: Atributul taraRezidenta (999) din tagul D213 nu este o valoare permisa"),
                errors(VALID.replace("d_rec", "taraRezidenta=\"999\" d_rec")));
        // 47 is not in the list judet is checked against.
        assertEquals(List.of("ATRIBUT: Atributul judet (47) din tagul dateTeren nu este o valoare permisa"),
                errors(VALID.replace("judet=\"40\"", "judet=\"47\"")));
        // The check digit of 12345674 is 4, so ending in 5 fails.
        assertEquals(List.of("ATRIBUT: Atributul cifContribuabil (12345675) din tagul D213"
                        + " nu este un cod de identificare fiscala valid"),
                errors(VALID.replace("12345674", "12345675")));
        // Thirteen digits go to cnpOK, whose check this value fails.
        assertError("ATRIBUT: Atributul cifContribuabil (1800101221145)",
                VALID.replace("12345674", "1800101221145"));
        // The pattern matches but 2025 has no 29 February, which non-lenient parsing rejects.
        assertEquals(List.of("ATRIBUT: Atributul dataAct (29.02.2025) din tagul D213 nu este o data de forma zz.ll.aaaa"),
                errors(VALID.replace("10.03.2025", "29.02.2025")));
        assertEquals(List.of("ATRIBUT: Atributul emailC (office@exemplu) din tagul D213"
                        + " nu este o adresa de e-mail valida"),
                errors(VALID.replace("office@exemplu.ro", "office@exemplu")));
        // Three decimals exceed the two the pattern allows.
        assertError("ATRIBUT: Atributul bazaImpozit (300.505) din tagul D213 nu este un numar cu cel mult 15 cifre"
                + " si 2 zecimale", VALID.replace("300.50", "300.505"));
    }

    @Test
    void missingAndMalformedFiles() throws IOException {
        String missing = dir.resolve("lipsa.xml").toString();
        // A missing file still yields an error file with its single FISIER line and a count of 1.
        assertEquals(1, new Validator().parseDocument(missing, missing + ".txt", 2025, 3, "L"));
        assertEquals(List.of("FISIER: Fisierul " + missing + " nu exista"), Files.readAllLines(Path.of(missing + ".txt")));
        List<String> malformed = errors(VALID.replace("</D213>", "</D21>"));
        assertTrue(malformed.get(malformed.size() - 1).startsWith("XML: Fisierul nu este un XML corect (linia 1)"),
                malformed.toString());
    }
}

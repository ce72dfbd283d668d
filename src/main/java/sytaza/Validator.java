/*
 * Command-line runner: the constructor hands the name and version table to
 * ValidatorRoot.initialize, and main parses the file named by the first argument, or a fixed path,
 * prints the result code and calls getInfo.
 */
package sytaza;

import dec.ValidatorRoot;

public class Validator extends ValidatorRoot{
    public static final String DECLARATION_name = "d213";

    private static String[] _dateVersionTable = new String[]{
            "2025-01 J1.0.0 0 0 2025-20-10"
    };

    public Validator () {
        initialize(DECLARATION_name, _dateVersionTable);
    }

    public static void main (String[] args) {
        Validator vld = new Validator();
        String file= args.length > 0 ? args[0] : "D:\\aDeclaratii\\D213\\Teste\\D213.xml";
        int i = vld.parseDocument(file, file+".txt", 2022, 7,"L");
        System.out.println("rezultat:"+i);
        vld.getInfo();

    }
}

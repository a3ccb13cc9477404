// Stand-in for the string-hiding table (app.text.data.StringTable) that the released app carried
// outside its own code. Its entries are parts of a key store password; they are not reproduced
// here and nothing is decoded: every entry is empty.
package app.text.data;

public final class StringTable {

    public static String get(int index) {
        return "";
    }
}

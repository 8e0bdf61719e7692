package mellevex.util;

/**
 * getopt-style option parser. The option string lists the option letters; a letter followed by ':'
 * takes an argument, either the rest of its word ("-b5") or the next word ("-b 5"). Options may be
 * grouped ("-cd"). Parsing stops at "--" or at the first word that is not an option; the words
 * from there on are the parameters.
 */
public class GetOpt {
    private final String[] args;
    private final String optString;
    private int index = 0;   // next word
    private int pos = 0;     // next letter in the current word, 0 when between words
    private String argument = null;
    private int errors = 0;

    public GetOpt(String[] args, String optString) {
        this.args = args;
        this.optString = optString;
    }

    /**
     * The next option letter, unknown letters included, or null after the last option. An option
     * whose argument is missing is counted in getError and skipped.
     */
    public String getNextOption() {
        while (true) {
            argument = null;
            if (pos == 0) {
                if (index >= args.length || !args[index].startsWith("-") || args[index].length() < 2) {
                    return null;
                }
                if ("--".equals(args[index])) {
                    index++;
                    return null;
                }
                pos = 1;
            }
            String word = args[index];
            char ch = word.charAt(pos++);
            int at = optString.indexOf(ch);
            boolean takesArgument = ch != ':' && at >= 0 && at + 1 < optString.length() && optString.charAt(at + 1) == ':';
            if (!takesArgument) {
                if (pos >= word.length()) {
                    nextWord();
                }
                return String.valueOf(ch);
            }
            if (pos < word.length()) {
                argument = word.substring(pos);
                nextWord();
                return String.valueOf(ch);
            }
            nextWord();
            if (index < args.length) {
                argument = args[index++];
                return String.valueOf(ch);
            }
            errors++;
        }
    }

    private void nextWord() {
        index++;
        pos = 0;
    }

    /** The argument of the option that getNextOption gave last, or null */
    public String getArgument() {
        return argument;
    }

    /** How many malformed options were found */
    public int getError() {
        return errors;
    }

    /** The next word after the options, or null when none is left */
    public String getNextParameter() {
        if (pos != 0 || index >= args.length) {
            return null;
        }
        return args[index++];
    }
}

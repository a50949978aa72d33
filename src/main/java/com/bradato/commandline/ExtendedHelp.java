package com.bradato.commandline;

/**
 * A {@link BradatoRunnable} that has more to say in its usage text than its options.
 */
public interface ExtendedHelp {

    /**
     * @param alias the name the tool was started under
     * @return the text printed after the options in the usage text
     */
    String createExtendedHelp(String alias);
}

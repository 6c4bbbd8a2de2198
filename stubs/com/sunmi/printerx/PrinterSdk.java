// Stand-in for the built-in receipt printer's SDK (a device no registry serves): one default
// printer that receives ESC command bytes and shows them, count and hex, on standard output.
package com.sunmi.printerx;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class PrinterSdk {
    /** Told the default printer and the list of printers. */
    public interface PrinterListen {
        void onDefPrinter(Printer printer);

        void onPrinters(List<Printer> printers);
    }

    /** The built-in printer. */
    public static class Printer {
        private final CommandApi commandApi = new CommandApi();

        public CommandApi commandApi() {
            return commandApi;
        }
    }

    /** Raw commands to the printer. */
    public static class CommandApi {
        public void sendEscCommand(byte[] data) throws SdkException {
            StringBuilder hex = new StringBuilder();
            for (byte b : data) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            System.out.println("printer: " + data.length + " bytes " + hex);
        }
    }

    private static final PrinterSdk INSTANCE = new PrinterSdk();
    private final Printer printer = new Printer();

    public static PrinterSdk getInstance() {
        return INSTANCE;
    }

    public void getPrinter(Context context, PrinterListen listen) throws SdkException {
        listen.onDefPrinter(printer);
        listen.onPrinters(Collections.singletonList(printer));
    }
}

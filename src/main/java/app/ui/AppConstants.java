/*
 * Holds app-wide constants shared through the package: the Bluetooth service UUID and the help
 * texts for the task menu. The class is final and only declares static fields, so its values are
 * read directly by other classes in app.ui.
 */
package app.ui;

import javax.bluetooth.UUID;

import unnamed.ConstantsBase;

public final class AppConstants extends ConstantsBase
{
  /**
   * Built from a 32-digit hex string with the short flag false, so it is the full 128-bit UUID
   * form.
   */
  final static UUID SERVICE_UUID = new UUID("56A4EA6E14A74EFD8817031AEC1FC3C1", false);
  /**
   * Seven help strings. Callers pick one by index, so their order has to match the order in which
   * the tasks are listed.
   */
  final static String [] TASK_HELP = new String [] {
    "Start bluetooth connection with CrypticWalletPC desktop application. (So far your device allows it.)",
    "Creates an encrypted backup file on the memorycard. It can be imported later and/or edit by CrypticWalletPC desktop application.",
    "You can restore the encrypted backup file from the memory card. Items on the mobile will be cleared and only the backuped items will be restored!",
    "Creates an encrypted backup file and sends it to HyperTerminal running on desktop (PC) via USB cabel. More details on CrypticWalletPC help.",
    "You can restore the encrypted backup file (eg. 'capture.txt') via HyperTerminal.",
    "Explore your memorycard. (So far your device allows it.)",
    "Monitors the shared file (from File Share menu) if modified outside. Use this function if you edit the previously shared backup file using CrypticWalletPC and want to refresh automatically."
   };

}

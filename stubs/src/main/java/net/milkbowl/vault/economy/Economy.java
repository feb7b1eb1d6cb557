// Stand-in for Vault's Economy: the members the plugin calls, served by the stand-in server.
package net.milkbowl.vault.economy;

public interface Economy {
    double getBalance(String playerName);

    void withdrawPlayer(String playerName, double amount);

    void depositPlayer(String playerName, double amount);
}

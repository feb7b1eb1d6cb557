/*
 * Saves the plugin's bounty list to Bounties.yml in its data folder under the key "Bounties" and
 * reads it back, keeping only the first entry per UUID each way. loadArray clears the live list
 * first, so loading replaces it.
 */
package me.elveTix.bounty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.bukkit.configuration.file.YamlConfiguration;

public class SavingArrays {
    public static Bounty plugin;

    public SavingArrays(Bounty instance) { plugin = instance;}

    /**
     * For example, "u 100" followed by "u 200" saves only "u 100"; a failed write throws
     * IOException to the caller.
     */
    public void saveArray() throws IOException {
        final YamlConfiguration file = new YamlConfiguration();

        ArrayList<String> pendingarray = new ArrayList<String>();
        ArrayList<String> saveduuids = new ArrayList<String>();

        for (String str : plugin.bountys) {
            String[] strs = str.split(" ");

            if (!saveduuids.contains(strs[0])) {
                saveduuids.add(strs[0]);
                pendingarray.add(str);
            }

        }
        file.set("Bounties", pendingarray);
        file.save(new File(plugin.getDataFolder(), "Bounties.yml"));
    }

    public void loadArray(){
        plugin.bountys.clear();
        final YamlConfiguration file = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "Bounties.yml"));
        ArrayList<String> loadeduuids = new ArrayList<String>();

        for (String str : file.getStringList("Bounties")) {

            String[] strs = str.split(" ");

            if (!loadeduuids.contains(strs[0])) {
                loadeduuids.add(strs[0]);
                plugin.bountys.add(str);
            }
        }

    }
}

// Stand-in for Bukkit's Scoreboard: its objectives by name.
package org.bukkit.scoreboard;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, Objective> objectives = new HashMap<String, Objective>();

    /**
     * The criteria argument is ignored here; Bukkit keeps it on the objective.
     */
    public Objective registerNewObjective(String name, String criteria) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        Objective objective = new Objective();
        objectives.put(name, objective);
        return objective;
    }
}

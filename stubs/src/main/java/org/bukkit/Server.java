// Stand-in for a 1.8-1.12 Bukkit server with the Vault plugin and an in-memory economy (balances
// by player name). It loads each plugin whose plugin.yml is on the class path, enables it, and
// reads typed lines, one action each (see README). It also serves as the plugin manager, the
// services manager and the scheduler; tasks run on its thread at 20 ticks a second.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public final File root;
    public final PrintStream out;
    public final Map<String, Player> players = new LinkedHashMap<String, Player>();
    public final Set<String> ops = new HashSet<String>();
    public final Map<String, Double> balances = new HashMap<String, Double>();
    public boolean running = true;
    private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
    private final Set<Plugin> enabled = new HashSet<Plugin>();
    private final Map<String, JavaPlugin> commands = new HashMap<String, JavaPlugin>();
    private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();
    private final Map<Listener, Plugin> listeners = new LinkedHashMap<Listener, Plugin>();
    private final List<Task> tasks = new ArrayList<Task>();
    private final CommandSender console;
    private long currentTick;

    private static class Task {
        Plugin plugin;
        Runnable runnable;
        long due;
        long period;
    }

    public final Economy economy = new Economy() {
        public double getBalance(String playerName) {
            Double balance = balances.get(playerName);
            return balance == null ? 0 : balance;
        }

        public void withdrawPlayer(String playerName, double amount) { balances.put(playerName, getBalance(playerName) - amount); }

        public void depositPlayer(String playerName, double amount) { balances.put(playerName, getBalance(playerName) + amount); }
    };

    // Starts a server in the folder root (plugins go to root/plugins/<name>/), with or without Vault.
    @SuppressWarnings("unchecked")
    public Server(File root, boolean vault, PrintStream out) throws Exception {
        this.root = root;
        this.out = out;
        this.console = message -> out.println("[console] " + message);
        Bukkit.server = this;
        if (vault) {
            plugins.put("Vault", () -> "Vault");
            services.put(Economy.class, economy);
        }
        Enumeration<URL> descriptions = Server.class.getClassLoader().getResources("plugin.yml");
        while (descriptions.hasMoreElements()) {
            try (InputStream in = descriptions.nextElement().openStream()) {
                JavaPlugin.loading = new Yaml().load(in);
            }
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) JavaPlugin.loading.get("main")).newInstance();
            plugins.put(plugin.getName(), plugin);
            for (String label : ((Map<String, Object>) JavaPlugin.loading.get("commands")).keySet()) {
                commands.put(label, plugin);
            }
        }
        for (Plugin plugin : new ArrayList<Plugin>(plugins.values())) {
            if (plugin instanceof JavaPlugin) {
                enablePlugin(plugin);
            }
        }
    }

    public Server getPluginManager() { return this; }

    public Server getServicesManager() { return this; }

    public Server getScheduler() { return this; }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public void registerEvents(Listener listener, Plugin plugin) { listeners.put(listener, plugin); }

    public void enablePlugin(Plugin plugin) {
        if (enabled.add(plugin)) {
            JavaPlugin javaPlugin = (JavaPlugin) plugin;
            javaPlugin.getLogger().info("Enabling " + plugin.getName() + " v" + javaPlugin.description.get("version"));
            javaPlugin.onEnable();
        }
    }

    // Calls onDisable, then drops the plugin's listeners and tasks.
    public void disablePlugin(Plugin plugin) {
        if (enabled.remove(plugin)) {
            ((JavaPlugin) plugin).getLogger().info("Disabling " + plugin.getName());
            ((JavaPlugin) plugin).onDisable();
            listeners.values().removeIf(owner -> owner == plugin);
            tasks.removeIf(task -> task.plugin == plugin);
        }
    }

    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Object provider = services.get(service);
        return provider == null ? null : new RegisteredServiceProvider<T>(service.cast(provider));
    }

    public void schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task();
        task.plugin = plugin;
        task.runnable = runnable;
        task.due = currentTick + Math.max(1, delay);
        task.period = period;
        tasks.add(task);
    }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable runnable, long delay) {
        schedule(plugin, runnable, delay, -1);
        // This returns the number of tasks pending, which can repeat, not the unique task id that
        // Bukkit returns.
        return tasks.size();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            for (Task task : new ArrayList<Task>(tasks)) {
                if (task.due <= currentTick && tasks.contains(task)) {
                    if (task.period > 0) {
                        task.due += task.period;
                    } else {
                        tasks.remove(task);
                    }
                    task.runnable.run();
                }
            }
        }
    }

    // Hands the event to every registered @EventHandler method that takes its type.
    public void callEvent(Object event) {
        for (Listener listener : new ArrayList<Listener>(listeners.keySet())) {
            for (Method method : listener.getClass().getMethods()) {
                // Handlers come only from public methods and run in listener registration order,
                // with no priority ordering and no ignoreCancelled skipping. Bukkit also registers
                // non-public handlers and honours both.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException ex) {
                        // A handler's exception reaches the caller here, unlike Bukkit, which logs
                        // "Could not pass event" and goes on with the other handlers.
                        throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to " + listeners.get(listener).getName(), ex.getCause());
                    }
                }
            }
        }
    }

    // Carries out one typed line (see README).
    public void run(String line) {
        String[] words = line.trim().split(" ", 3);
        Player player = players.get(words.length > 1 ? words[1] : "");
        switch (words[0]) {
            case "join":
                player = new Player(words[1]);
                // Only the login event fires here; Bukkit also fires a PlayerJoinEvent once the
                // player is online.
                callEvent(new PlayerLoginEvent(player));
                player.online = true;
                players.put(player.getName(), player);
                break;
            case "quit":
                player.closeInventory();
                callEvent(new PlayerQuitEvent(player));
                player.online = false;
                players.remove(player.getName());
                break;
            case "op":
                ops.add(words[1]);
                break;
            case "gamemode":
                player.gameMode = GameMode.valueOf(words[2].toUpperCase());
                break;
            case "money":
                if (words.length > 2) {
                    balances.put(words[1], Double.parseDouble(words[2]));
                }
                out.println(words[1] + " has " + economy.getBalance(words[1]));
                break;
            case "cmd":
                String[] typed = words[2].split(" ");
                CommandSender sender = words[1].equals("console") ? console : player;
                JavaPlugin owner = commands.get(typed[0].toLowerCase());
                if (owner == null || !enabled.contains(owner)) {
                    sender.sendMessage("Unknown command.");
                } else {
                    owner.onCommand(sender, new Command(), typed[0], Arrays.copyOfRange(typed, 1, typed.length));
                }
                break;
            case "click":
                Inventory inventory = player.openInventory;
                if (inventory == null) {
                    out.println(words[1] + " has no inventory open");
                    break;
                }
                int slot = Integer.parseInt(words[2]);
                InventoryClickEvent click = new InventoryClickEvent(player, inventory, slot);
                callEvent(click);
                if (!click.isCancelled() && inventory.getItem(slot) != null) {
                    player.sendMessage("takes " + inventory.getItem(slot).getItemMeta().getDisplayName());
                    inventory.setItem(slot, null);
                }
                break;
            case "close":
                player.closeInventory();
                break;
            case "chat":
                PlayerChatEvent chat = new PlayerChatEvent(player, words[2]);
                callEvent(chat);
                if (!chat.isCancelled()) {
                    for (Player to : players.values()) {
                        to.sendMessage("<" + player.getName() + "> " + words[2]);
                    }
                }
                break;
            case "kill":
                player.killer = words.length > 2 ? players.get(words[2]) : null;
                callEvent(new PlayerDeathEvent(player));
                break;
            case "stop":
                stop();
                break;
            default:
                out.println("Unknown line: " + line);
        }
    }

    public void stop() {
        List<Plugin> all = new ArrayList<Plugin>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            disablePlugin(all.get(i));
        }
        running = false;
    }

    // Runs in the current folder; "--no-vault" starts it without Vault and the economy. At the end
    // of input it stops as with "stop".
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        Server server = new Server(new File("."), !Arrays.asList(args).contains("--no-vault"), out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ex) {
                out.println("Input failed: " + ex);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (server.running) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && !line.trim().isEmpty()) {
                try {
                    server.run(line);
                } catch (RuntimeException ex) {
                    out.println("Could not carry out \"" + line + "\": " + ex);
                }
            }
            for (; System.nanoTime() >= nextTick; nextTick += 50000000L) {
                server.tick(1);
            }
        }
    }
}

// Stand-in for Bukkit's Player: a joined player who can be an operator.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
	boolean isOp();

	boolean hasPermission(String permission);
}

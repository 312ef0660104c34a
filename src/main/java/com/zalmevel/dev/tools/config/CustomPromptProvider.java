/*
 * Supplies the shell prompt as a green ":>" string, and on its first call prints the help banner
 * from SystemCommands to standard output so it appears before the first input.
 */
package com.zalmevel.dev.tools.config;

import com.zalmevel.dev.tools.command.SystemCommands;

import org.jline.utils.AttributedString;
import org.jline.utils.AttributedStyle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.jline.PromptProvider;
import org.springframework.stereotype.Component;

@Component
public class CustomPromptProvider implements PromptProvider {

    @Autowired
    private SystemCommands systemCommands;

    private volatile boolean firstPrompt = true;

    @Override
    public AttributedString getPrompt() {
        if (firstPrompt) {
            // Cleared before printing so later prompts skip the banner.
            firstPrompt = false;
            System.out.println(systemCommands.weaverHelp());
        }
        return new AttributedString(":>", AttributedStyle.DEFAULT.foreground(2));
    }
}

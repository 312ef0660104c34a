/*
 * Spring component with no members; it only registers an empty bean.
 */
package com.zalmevel.dev.tools.service;

import org.springframework.stereotype.Component;

@Component
public class LinuxTools {
}

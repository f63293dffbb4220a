/*
 * Marks the base package for Spring Boot component scanning and auto-configuration.
 */
package br.com.jalrira;

import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Main {
}

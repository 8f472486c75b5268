/*
 * Picks how a report is rendered: plain text, JSON or LLM.
 */
package no.f12.codenavigator.config

enum class OutputFormat { TEXT, JSON, LLM }

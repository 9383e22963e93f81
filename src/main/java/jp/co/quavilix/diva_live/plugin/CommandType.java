/*
 * Kinds of layout step FontTexture builds: text run, line break, colour and text size.
 */
package jp.co.quavilix.diva_live.plugin;

enum CommandType {
    TYPE_STRING,
    TYPE_LF,
    TYPE_COLOR,
    TYPE_SIZE
}

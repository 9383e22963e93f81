/*
 * Five constants naming command kinds, in fixed declaration order.
 */
package jp.co.quavilix.live.plugin;

enum CommandType
{
	TYPE_STRING,
	TYPE_LF,
	TYPE_COLOR,
	TYPE_SIZE,
	TYPE_END
}

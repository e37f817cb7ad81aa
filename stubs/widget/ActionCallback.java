// Stand-in for an unidentified library interface TaskHost implements;
// written from how app/dispatch calls it (not the library's code); only the members called.
package widget;

public interface ActionCallback {
}

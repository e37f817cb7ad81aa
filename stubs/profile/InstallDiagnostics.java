// Stand-in for profileinstaller's ProfileInstaller.DiagnosticsCallback, in the form app/dispatch uses;
// written from how app/dispatch calls it (not the library's code); only the members called.
package profile;

public interface InstallDiagnostics {
    void onProfileCompressed();

    void onInstallResult(int resultCode, Object diagnostics);
}

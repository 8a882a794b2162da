' Writes one shortcut (Windows): "<Start menu>\Programs\NAME.lnk".
' Usage: cscript //NoLogo makeshortcut.vbs NAME TARGET [ICON [DESCRIPTION]]
'   NAME         shortcut name
'   TARGET       program the shortcut starts; its folder becomes the working folder
'   ICON         icon file (optional)
'   DESCRIPTION  tooltip text (optional)
' Package scripts find this script in %MAKESHORTCUT_PATH%.
Option Explicit
Dim args, shell, fso, link
Set args = WScript.Arguments
If args.Count < 2 Then
	WScript.Echo "usage: makeshortcut.vbs NAME TARGET [ICON [DESCRIPTION]]"
	WScript.Quit 1
End If
Set shell = CreateObject("WScript.Shell")
Set fso = CreateObject("Scripting.FileSystemObject")
Set link = shell.CreateShortcut(shell.SpecialFolders("Programs") & "\" & args(0) & ".lnk")
link.TargetPath = args(1)
link.WorkingDirectory = fso.GetParentFolderName(args(1))
If args.Count > 2 Then link.IconLocation = args(2)
If args.Count > 3 Then link.Description = args(3)
link.Save

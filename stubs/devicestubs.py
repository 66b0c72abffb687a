"""Shared code of the stand-ins in stubs/bin (adb, emulator, xcrun, open) and stubs/device (the
device-side getprop, wm and pm). This machine has no Android device, SDK or macOS: these stand in for
them. All keep their state in the JSON file named by $DEVICE_STUBS_STATE (stubs/devices.json is a
sample); each command reads it and writes back what it changed, under a lock."""
import contextlib
import fcntl
import json
import os
import subprocess
import sys

DEVICE_BIN = os.path.join(os.path.dirname(os.path.abspath(__file__)), "device")


@contextlib.contextmanager
def state():
    path = os.environ["DEVICE_STUBS_STATE"]
    with open(path + ".lock", "w") as lock:
        fcntl.flock(lock, fcntl.LOCK_EX)
        with open(path) as f:
            data = json.load(f)
        before = json.dumps(data, sort_keys=True)
        yield data
        if json.dumps(data, sort_keys=True) != before:
            with open(path, "w") as f:
                json.dump(data, f, indent=2)


def fail(message, code=1):
    print(message, file=sys.stderr)
    return code


def find(devices, serial):
    return next((d for d in devices if d["serial"] == serial), None)


def adb(args):
    serial = None
    if args[:1] == ["-s"]:
        serial, args = args[1], args[2:]
    with state() as st:
        if args == ["devices"]:
            print("List of devices attached")
            for d in st["android"]:
                print(f"{d['serial']}\t{d['state']}")
            print()
            return 0
        device = find(st["android"], serial)
        if device is None:
            return fail(f"error: device '{serial}' not found")
        if args == ["emu", "avd", "name"]:
            if "avd" not in device:
                return fail("error: no emulator detected")
            print(device["avd"])
            print("OK")
            return 0
        if args == ["emu", "kill"]:
            st["android"].remove(device)
            print("OK")
            return 0
        reverse = device.setdefault("reverse", {})
        if args == ["reverse", "--list"]:
            for remote, local in reverse.items():
                print(f"UsbFfs {remote} {local}")
            return 0
        if args[:2] == ["reverse", "--remove"]:
            if reverse.pop(args[2], None) is None:
                return fail(f"error: listener '{args[2]}' not found")
            return 0
        if args[0] == "reverse":
            reverse[args[1]] = args[2]
            return 0
    if args[0] == "shell":
        # As on a device: the words are joined and run by its shell, with its commands on the PATH.
        env = dict(os.environ, DEVICE_STUBS_SERIAL=serial, PATH=DEVICE_BIN + os.pathsep + os.environ["PATH"])
        return subprocess.run(["sh", "-c", " ".join(args[1:])], env=env).returncode
    return fail(f"adb stand-in: unknown command {' '.join(args)}")


@contextlib.contextmanager
def this_device():
    with state() as st:
        yield find(st["android"], os.environ["DEVICE_STUBS_SERIAL"])


def getprop(args):
    with this_device() as device:
        print(device["props"].get(args[0], ""))
    return 0


def wm(args):
    with this_device() as device:
        if args == ["size"]:
            print(f"Physical size: {device['size']}")
        else:
            device["size"] = args[1]
    return 0


def pm(args):
    with this_device() as device:
        users = device["users"]
        if args[:2] == ["list", "users"]:
            print("Users:")
            for user in users:
                print(f"\tUserInfo{{{user['id']}:{user['name']}:0}} running")
            return 0
        if args[:2] == ["list", "packages"]:
            wanted = args[2] if len(args) > 2 else ""
            for package in sorted({p for user in users for p in user["packages"] if wanted in p}):
                print(f"package:{package}")
            return 0
        if args[0] == "uninstall":
            package = args[-1]
            if "--user" in args:
                users = [u for u in users if str(u["id"]) == args[args.index("--user") + 1]]
            holders = [u for u in users if package in u["packages"]]
            if not holders:
                print(f"Failure [not installed for {' '.join(str(u['id']) for u in users)}]")
                return 1
            if package in device.get("fixed", []):
                print("Failure [DELETE_FAILED_INTERNAL_ERROR]")
                return 1
            for user in holders:
                user["packages"].remove(package)
            print("Success")
            return 0
    return fail(f"pm stand-in: unknown command {' '.join(args)}")


def emulator(args):
    with state() as st:
        if args == ["-list-avds"]:
            for name in st["avds"]:
                print(name)
            return 0
        if args[0] == "-avd":
            name = args[1]
            if name not in st["avds"]:
                return fail(f"PANIC: Unknown AVD name [{name}], use -list-avds to see valid list.")
            port = 5554
            while find(st["android"], f"emulator-{port}"):
                port += 2
            st["android"].append({
                "serial": f"emulator-{port}", "state": "device", "avd": name,
                "props": {"ro.build.version.release": "15", "ro.build.version.sdk": "35",
                          "ro.product.model": "sdk_gphone64_x86_64", "ro.product.manufacturer": "Google",
                          "ro.product.cpu.abi": "x86_64"},
                "size": "1080x2400", "users": [{"id": 0, "name": "Owner", "packages": []}],
            })
            return 0
    return fail(f"emulator stand-in: unknown option {' '.join(args)}")


def xcrun(args):
    with state() as st:
        if not st.get("xcode", True):
            return fail(f'xcrun: error: unable to find utility "{args[0]}", not a developer tool or in PATH', 72)
        simulators = st["simulators"]
        if args[:3] == ["simctl", "list", "devices"]:
            print(json.dumps({"devices": simulators}, indent=2))
            return 0
        if args[:3] == ["devicectl", "list", "devices"]:
            with open(args[-1], "w") as f:
                json.dump({"result": {"devices": st["ios_devices"]}}, f, indent=2)
            return 0
        if args[0] == "simctl" and args[1] in ("boot", "shutdown"):
            sim = next((s for sims in simulators.values() for s in sims if s["udid"] == args[2]), None)
            if sim is None:
                return fail(f"Invalid device: {args[2]}", 148)
            wanted = "Booted" if args[1] == "boot" else "Shutdown"
            if sim["state"] == wanted:
                return fail(f"Unable to {args[1]} device in current state: {wanted}", 149)
            sim["state"] = wanted
            return 0
    return fail(f"xcrun stand-in: unknown command {' '.join(args)}")
